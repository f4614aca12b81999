/*
 * Shows a floating quick-search panel with three round buttons and a bottom-sheet dialog for typed
 * searches. QuickSearchPanel reads the panel position from the settings store and resolves it to a
 * left, right or free edge. It turns that into dp coordinates, moves the panel clear of the avoid
 * rectangle, and saves the new position when a drag ends. The voice button drives QuickSearchVoice
 * through permission checks and timed stop/finish calls. The text button sets searchOpen, which
 * shows QuickSearchInput; the trimmed query that dialog submits is passed on to search.
 */
package com.bravilia.aa.nativeapp

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

/**
 * All four sizes are in dp. Hidden on an edge, the 72 dp panel sits 48 dp past the side, so 24 dp
 * of it stays on screen.
 */
private const val defaultPanelBottomOffset = 100f
private const val hiddenOffset = 48f
private const val panelHeight = 225f
private const val panelWidth = 72f

/**
 * Draggable quick-search panel with voice search, barcode scanner and text
 * search buttons. It can attach to the left or right edge, where it hides
 * behind a 48 dp strip and fades while idle, and it moves out of the way of
 * [avoid].
 */
@Composable
@Suppress("LongParameterList")
fun QuickSearchPanel(
    session: Session,
    insets: PaddingValues,
    dark: Boolean,
    opacity: Float,
    settings: MobileSettingsStore,
    search: (String) -> Unit,
    scanner: () -> Unit,
    voiceEnabled: Boolean,
    avoid: Rect? = null
) {
    // The search lambda goes through rememberUpdatedState so the voice helper always calls the
    // latest one, even though the helper is only recreated when the session or context changes.
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val currentSearch = rememberUpdatedState(search)
    // Keyed on session, so a new session closes any open text-search dialog.
    var searchOpen by remember(session) { mutableStateOf(false) }
    // A new helper for a new session or context disposes the effect below under the old key, and
    // that cancels the old helper.
    val voice = remember(session, context) {
        QuickSearchVoice(context) { currentSearch.value(it) }
    }
    // Voice capture is cancelled when the host pauses and when this effect leaves composition or
    // its keys change, so a recording never outlives the screen.
    DisposableEffect(voice, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) voice.cancel()
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            voice.cancel()
        }
    }
    // Also runs on first composition; turning voice off later cancels any recording in progress.
    LaunchedEffect(voiceEnabled) {
        if (!voiceEnabled) voice.cancel()
    }
    // The result callback ignores the answer, so after a grant the user has to press the button
    // again to record.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    val haptic = LocalHapticFeedback.current
    // If voice is off, the click does nothing. Without microphone permission it only requests it.
    // Otherwise it starts capture, and the long-press haptic fires only when start() reports
    // success.
    val onVoiceClick = remember(voiceEnabled, context, permission, voice, haptic) {
        {
            if (voiceEnabled) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    permission.launch(Manifest.permission.RECORD_AUDIO)
                } else {
                    if (voice.start()) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                }
            }
        }
    }
    // Gesture and semantics blocks below are not restarted when these keys change, so they read
    // the click handler through this holder.
    val onVoiceClickState = rememberUpdatedState(onVoiceClick)
    // Recording stops on its own after 7 seconds.
    LaunchedEffect(voice.recording) {
        if (voice.recording) {
            // If recording ends before the delay and recomposition sees the new value, this keyed
            // effect restarts and the pending stop is dropped.
            delay(7_000)
            voice.stop()
        }
    }
    LaunchedEffect(voice.awaitingResult) {
        if (voice.awaitingResult) {
            // Allows two seconds for a result after capture stops, then forces finish(); the
            // effect's key change cancels the wait if the result arrives first.
            delay(2_000)
            voice.finish()
        }
    }
    // clipToBounds keeps a panel pushed past either side from drawing outside this box.
    BoxWithConstraints(Modifier.fillMaxSize().clipToBounds()) {
        // Positions are kept in dp.
        val boxWidthDp = maxWidth.value
        // Horizontal range of a fully visible panel, e.g. a 360 dp wide box gives maxX = 288.
        val maxX = (boxWidthDp - panelWidth).coerceAtLeast(0f)
        // Vertical range below the top inset, e.g. 700 dp of height gives 475.
        val maxYNatural = (maxHeight.value - panelHeight).coerceAtLeast(0f)
        // Local mirror of the stored position, updated on drag end so the new value applies
        // without reading the store again.
        val savedPosition = remember(settings) { mutableStateOf(settings.quickPanelPosition()) }
        val positionFromStore = savedPosition.value
        // Without a stored edge, a position beyond either side means the panel sits on that edge.
        val resolvedEdge = positionFromStore?.edge ?: when {
            (positionFromStore?.x ?: 0f) < 0f -> QuickPanelEdge.Left
            (positionFromStore?.x ?: 0f) > maxX -> QuickPanelEdge.Right
            else -> QuickPanelEdge.Free
        }
        // These states are keyed on the available size, so a resize or rotation ends any drag and
        // closes an opened edge panel.
        var isDragging by remember(maxX, maxYNatural) { mutableStateOf(false) }
        val dragState = remember(maxX, maxYNatural) { mutableStateOf<QuickPanelPosition?>(null) }
        // Whether a panel attached to an edge has been tapped open.
        var revealed by remember(maxX, maxYNatural) { mutableStateOf(false) }
        // Drives the faded look; it starts true only when the panel rests on an edge.
        var attachedToEdge by remember(maxX, maxYNatural) { mutableStateOf(resolvedEdge != QuickPanelEdge.Free) }
        // Bumped to restart the idle countdown of an opened edge panel.
        var edgeTransitionToken by remember { mutableStateOf(0) }
        // While dragging the panel moves freely.
        val edge = if (isDragging) QuickPanelEdge.Free else resolvedEdge
        val stored = dragState.value
        // A drag in progress wins. Otherwise, with maxX = 288, a left panel sits at 8 when opened
        // or -48 when hidden, a right one at 280 or 336, and a free one at its stored x clamped to
        // 0..288, defaulting to 272.
        val baseX = stored?.x ?: when (edge) {
            QuickPanelEdge.Left ->
                if (revealed) 8f.coerceAtMost(maxX) else -hiddenOffset

            QuickPanelEdge.Right ->
                if (revealed) (maxX - 8f).coerceAtLeast(0f) else maxX + hiddenOffset

            QuickPanelEdge.Free -> (positionFromStore?.x ?: (maxX - 16f)).coerceIn(0f, maxX)
        }
        // Defaults 100 dp above the bottom of the range, e.g. 475 - 100 = 375, and is always
        // clamped into 0..maxYNatural.
        val baseY = stored?.y
            ?: (positionFromStore?.y ?: (maxYNatural - defaultPanelBottomOffset)).coerceIn(0f, maxYNatural)
        // Move the panel above or below the area to avoid if it would overlap it;
        // skip drawing it when neither fits.
        val topPadding = insets.calculateTopPadding().value
        val density = LocalDensity.current
        // The avoid rectangle is in pixels, so the panel's rectangle is built in pixels too.
        // Avoidance is skipped while dragging so the panel stays under the finger.
        val candidateY = if (avoid == null || isDragging) {
            baseY
        } else {
            val candidate = Rect(
                with(density) { baseX.dp.toPx() },
                with(density) { (baseY + topPadding).dp.toPx() },
                with(density) { (baseX + panelWidth).dp.toPx() },
                with(density) { (baseY + topPadding + panelHeight).dp.toPx() }
            )
            if (!candidate.overlaps(avoid)) {
                baseY
            } else {
                // Candidates leave an 8 dp gap. For example, avoid.top at 300 dp with a 24 dp
                // inset gives aboveY = 300 - 24 - 225 - 8 = 43.
                val aboveY = with(density) { avoid.top.toDp().value } -
                    topPadding - panelHeight - 8f
                val belowY = with(density) { avoid.bottom.toDp().value } - topPadding + 8f
                // Above is preferred, then below. If neither fits, the result is null and the
                // panel block returns early, so no panel is drawn while the dialog further down
                // still can be.
                when {
                    aboveY >= 0f -> aboveY.coerceAtMost(maxYNatural)
                    belowY <= maxYNatural -> belowY.coerceAtLeast(0f)
                    else -> null
                }
            }
        } ?: return@BoxWithConstraints
        val x = baseX
        val y = candidateY

        // Drag callbacks live in a pointerInput keyed only on the size, so they read the current
        // position and edge through this holder.
        val latestPosition = rememberUpdatedState(QuickPanelPosition(x, y, edge))
        // The edge the panel rests on when no drag is in progress.
        val latestRestingEdge = rememberUpdatedState(resolvedEdge)
        // An edge panel that was tapped open starts a new idle countdown.
        LaunchedEffect(revealed, edge) {
            // Incrementing the token restarts the hide countdown below.
            if (revealed && edge != QuickPanelEdge.Free) edgeTransitionToken++
        }
        // An opened edge panel hides again after it was left alone.
        LaunchedEffect(edgeTransitionToken, edge, revealed) {
            if (revealed && edge != QuickPanelEdge.Free) {
                // A token bump or a change of edge or revealed cancels this delay and starts it
                // over, so the three seconds count from the last such event.
                delay(3_000)
                revealed = false
                attachedToEdge = true
            }
        }
        // Only an attached, closed panel that is not being dragged fades to 0.3. Opening or
        // dragging it returns it to full alpha over 300 ms.
        val alphaTarget = if (!revealed && !isDragging && attachedToEdge) 0.3f else 1f
        val panelAlpha by animateFloatAsState(
            alphaTarget,
            animationSpec = tween(300),
            label = "panel opacity"
        )
        // A hidden panel disables its buttons and is covered by the tap overlay further down.
        val hidden = edge != QuickPanelEdge.Free && !revealed
        // Read by the gesture and semantics lambdas so they see the current eligibility without
        // restarting.
        val voiceEligible by rememberUpdatedState(voiceEnabled && !hidden)
        // Height in pixels of the strip excluded from system gestures.
        val hiddenThreshold = with(density) { hiddenOffset.dp.toPx() }
        val shape = RoundedCornerShape(16.dp)
        // The user opacity is kept within 0.1..1 and tints the background, border and button
        // colours. It is separate from panelAlpha, which fades the whole layer.
        val panelOpacity = opacity.coerceIn(0.1f, 1f)
        // graphicsLayer comes before the shadow and background, so the idle fade also dims them.
        Box(
            Modifier
                .offset { IntOffset(x.dp.roundToPx(), (y.dp + insets.calculateTopPadding()).roundToPx()) }
                .size(panelWidth.dp, panelHeight.dp)
                .graphicsLayer { alpha = panelAlpha }
                .dropShadow(
                    shape,
                    Shadow(
                        radius = 12.dp,
                        color = Color.Black.copy(alpha = if (dark) 0.35f else 0.15f),
                        offset = DpOffset(0.dp, 4.dp)
                    )
                )
                .background(
                    (if (dark) Color(0xFF2C2C2E) else Color.White).copy(alpha = panelOpacity),
                    shape
                )
                .border(
                    1.5.dp,
                    (
                        if (dark) {
                            Color(0xFF3A3A3C)
                        } else {
                            Color(0xFFD1D1D6)
                        }
                        ).copy(alpha = panelOpacity),
                    shape
                )
                .then(
                    if (hidden) {
                        // Exclude the reserved 48-dp strip from system gesture navigation.
                        Modifier.systemGestureExclusion { Rect(0f, 0f, it.size.width.toFloat(), hiddenThreshold) }
                    } else {
                        Modifier
                    }
                )
                .pointerInput(maxX, maxYNatural) {
                    // Drags start from the shown position copied into dragState. Each delta is
                    // converted from pixels to dp and added to it. The edge stays the one held at
                    // start; the new edge is decided only on release.
                    detectDragGestures(
                        onDragStart = {
                            voice.cancel()
                            isDragging = true
                            attachedToEdge = false
                            dragState.value = latestPosition.value
                        },
                        onDragEnd = {
                            val end = dragState.value ?: latestPosition.value
                            // Released beyond a side, the panel attaches to that edge.
                            val endEdge = when {
                                // Releasing at x = -10 attaches to the left edge. x is still
                                // saved, but baseX then takes its value from the edge, so the
                                // panel snaps to the hidden position.
                                end.x < 0f -> QuickPanelEdge.Left
                                end.x > maxX -> QuickPanelEdge.Right
                                else -> QuickPanelEdge.Free
                            }
                            val position = QuickPanelPosition(end.x, end.y, endEdge)
                            settings.saveQuickPanelPosition(position)
                            savedPosition.value = position
                            revealed = false
                            attachedToEdge = endEdge != QuickPanelEdge.Free
                            edgeTransitionToken++
                            dragState.value = null
                            isDragging = false
                        },
                        onDragCancel = {
                            attachedToEdge = latestRestingEdge.value != QuickPanelEdge.Free
                            dragState.value = null
                            isDragging = false
                        }
                    ) { change, dragAmount ->
                        change.consume()
                        // x may go 48 dp past either side, exactly as far as the hidden position;
                        // y stays within 0..maxYNatural.
                        val current = dragState.value ?: latestPosition.value
                        dragState.value = QuickPanelPosition(
                            (current.x + dragAmount.x.toDp().value)
                                .coerceIn(-hiddenOffset, boxWidthDp - panelWidth + hiddenOffset),
                            (current.y + dragAmount.y.toDp().value).coerceIn(0f, maxYNatural),
                            current.edge
                        )
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            // The three buttons are centred vertically, 14 dp apart, inside the 225 dp panel.
            Column(
                Modifier.align(Alignment.Center),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The microphone button grows while recording.
                val recordingScale by animateFloatAsState(
                    if (voice.recording) 2.0f else 1.0f,
                    animationSpec = tween(150),
                    label = "microphone scale"
                )
                // The microphone is press-and-hold: a press runs the click handler, waits for
                // release and then stops a recording that is still running. The accessibility
                // click only starts recording, and the seven-second limit stops it.
                QuickPanelButton(
                    "Голосовой поиск",
                    if (voice.recording) '\uF894' else '\uF460',
                    (
                        if (voice.recording) {
                            Color(0xFFFF3B30)
                        } else {
                            Color(0xFF007AFF)
                        }
                        ).copy(alpha = panelOpacity),
                    Modifier
                        .graphicsLayer { scaleX = recordingScale; scaleY = recordingScale }
                        .semantics(mergeDescendants = false) {
                            // The accessibility action is registered only while voice is usable,
                            // so a hidden panel exposes none.
                            if (voiceEligible) onClick { onVoiceClickState.value(); true }
                        }
                        .pointerInput(voice) {
                            // Press and hold to record; releasing stops the recording.
                            detectTapGestures(onPress = {
                                if (voiceEligible) {
                                    onVoiceClickState.value()
                                    tryAwaitRelease()
                                    if (voice.recording) voice.stop()
                                }
                            })
                        }
                )
                // Like the text button, the scanner is disabled while hidden, so a tap lands on
                // the overlay instead.
                QuickPanelButton(
                    "Сканер штрихкода",
                    '\uF3F5',
                    Color(0xFF34C759).copy(alpha = panelOpacity),
                    Modifier.clickable(role = Role.Button, enabled = !hidden, onClick = scanner)
                )
                QuickPanelButton(
                    "Текстовый поиск",
                    '\uF4A5',
                    Color(0xFFFF9500).copy(alpha = panelOpacity),
                    Modifier.clickable(role = Role.Button, enabled = !hidden) { searchOpen = true }
                )
            }

            // Three 4 dp dots near the top show while a drag is in progress.
            if (isDragging) {
                // Drag handle dots shown while the panel is being moved.
                Row(
                    Modifier.align(Alignment.TopCenter).padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    repeat(3) {
                        Spacer(Modifier.size(4.dp).background(Color.Gray, CircleShape))
                    }
                }
            }

            // The overlay covers the whole panel. A tap opens it and clears the fade, and the
            // countdown above hides it again after three seconds.
            if (hidden) {
                Box(
                    Modifier.matchParentSize()
                        .semantics { contentDescription = "Открыть панель поиска" }
                        .clickable(role = Role.Button) {
                            revealed = true
                            attachedToEdge = false
                        }
                )
            }
        }
    }
    // Drawn last so it overlays the whole screen, top bar included.
    if (searchOpen) {
        // The dialog is closed first, then the query goes to the caller's search.
        QuickSearchInput(dark, { searchOpen = false }) {
            searchOpen = false
            search(it)
        }
    }
}

/**
 * A 53 dp circle. The caller's modifier comes after the size but before the clip, so scaling and
 * gestures apply to the whole circle.
 */
@Composable
private fun QuickPanelButton(label: String, glyph: Char, color: Color, modifier: Modifier) {
    Box(
        Modifier.size(53.dp).then(modifier).clip(CircleShape).background(color)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center
    ) { ReportGlyph(glyph, Color.White, 24) }
}

/**
 * Bottom sheet dialog for typing a text search. Tapping outside the sheet
 * dismisses it; the trimmed, non-empty query is passed to [submit].
 */
@Composable
@Suppress("LongParameterList")
fun QuickSearchInput(
    dark: Boolean,
    dismiss: () -> Unit,
    title: String = "Поиск товара",
    placeholder: String = "Название, артикул или штрихкод",
    submit: (String) -> Unit
) {
    // Not keyed, so each time the dialog enters composition the query starts empty.
    var query by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val ink = if (dark) Color.White else Color(0xFF1A1A2E)
    val secondary = ink.copy(alpha = 0.45f)
    val accent = Color(0xFFF97316)
    // The tap-outside layer is keyed on Unit and would otherwise keep the first dismiss lambda.
    val currentDismiss by rememberUpdatedState(dismiss)
    // Trims before submitting and skips empty input. "  abc " submits "abc"; "   " submits
    // nothing. Closing the dialog is left to submit.
    fun searchNow() {
        query.trim().takeIf { it.isNotEmpty() }?.let(submit)
    }
    // Full width and no system-window fitting let the sheet span the screen, with its own
    // navigation-bar and keyboard padding.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // Dim the content behind the dialog.
        val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
        // Applied after every recomposition, so the 0.4 dim stays set on the dialog window.
        SideEffect { dialogWindow?.setDimAmount(0.4f) }
        Box(Modifier.fillMaxSize()) {
            // A full-size layer under the sheet turns any tap outside it into a dismiss.
            Spacer(Modifier.matchParentSize().pointerInput(Unit) {
                detectTapGestures { currentDismiss() }
            })
            // The sheet sits at the bottom and is lifted above the navigation bar and keyboard.
            Column(
                Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
                    .imePadding().padding(horizontal = 16.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(if (dark) Color(0xFF1C1C1E) else Color.White)
                    // Taps on the sheet itself must not reach the dismiss layer.
                    .pointerInput(Unit) { detectTapGestures { } }
                    .padding(20.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(36.dp).background(
                            Brush.linearGradient(listOf(accent, Color(0xFFEF4444))),
                            RoundedCornerShape(10.dp)
                        ),
                        contentAlignment = Alignment.Center
                    ) { ReportGlyph('\uF4A5', Color.White, 18) }
                    Spacer(Modifier.width(12.dp))
                    Text(
                        title,
                        color = ink,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = storefrontFont,
                        letterSpacing = (-0.3f).sp,
                        modifier = Modifier.weight(1f)
                    )
                    Box(
                        Modifier.size(30.dp).clip(CircleShape)
                            .background(ink.copy(alpha = 0.08f))
                            .semantics { contentDescription = "Закрыть ввод" }
                            .clickable(role = Role.Button, onClick = dismiss),
                        contentAlignment = Alignment.Center
                    ) { ReportGlyph('\uF404', accent, 14) }
                }
                Spacer(Modifier.height(18.dp))
                val fieldShape = RoundedCornerShape(14.dp)
                // Input is capped at 512 characters, e.g. pasting 600 keeps the first 512.
                BasicTextField(
                    query, { query = it.take(512) },
                    Modifier.fillMaxWidth().focusRequester(focus),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { searchNow() }),
                    textStyle = TextStyle(
                        color = ink,
                        fontSize = 16.sp,
                        fontFamily = storefrontFont
                    ),
                    cursorBrush = SolidColor(accent),
                    decorationBox = { inner ->
                        Row(
                            Modifier
                                .background(
                                    if (dark) {
                                        Color.White.copy(alpha = 0.08f)
                                    } else {
                                        Color(0xFFF2F2F7)
                                    },
                                    fieldShape
                                )
                                .border(1.dp, ink.copy(alpha = 0.08f), fieldShape)
                                .padding(horizontal = 12.dp, vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            ReportGlyph('\uF4A5', secondary, 18)
                            Spacer(Modifier.width(12.dp))
                            Box(Modifier.weight(1f)) {
                                // The placeholder is drawn under the field only while the query is
                                // empty.
                                if (query.isEmpty()) {
                                    Text(
                                        placeholder,
                                        color = secondary,
                                        fontSize = 16.sp,
                                        fontFamily = storefrontFont,
                                        maxLines = 1
                                    )
                                }
                                inner()
                            }
                            // The clear button appears only when there is text and empties the
                            // query.
                            if (query.isNotEmpty()) {
                                Box(
                                    Modifier.size(24.dp)
                                        .semantics { contentDescription = "Очистить ввод" }
                                        .clickable(role = Role.Button) { query = "" },
                                    contentAlignment = Alignment.Center
                                ) { ReportGlyph('\uF406', secondary, 18) }
                            }
                        }
                    }
                )
                Spacer(Modifier.height(16.dp))
                // Enabled only for non-blank text; the keyboard search action goes through
                // searchNow, which skips empty input as well.
                Box(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                        .background(accent)
                        .clickable(role = Role.Button, enabled = query.isNotBlank(), onClick = ::searchNow)
                        .padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "Найти",
                        color = Color.White,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = storefrontFont
                    )
                }
            }
        }
        // Runs once when the dialog content is composed: it focuses the field and shows the
        // keyboard when a controller is available.
        LaunchedEffect(Unit) {
            focus.requestFocus()
            keyboard?.show()
        }
    }
}
