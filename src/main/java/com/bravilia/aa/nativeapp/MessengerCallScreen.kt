/*
 * Compose UI for messenger calls. It covers the dial entry, the history card and the glyph
 * buttons, plus MessengerCallScreen, which picks between the active call and the incoming call and
 * shows an error dialog, all from a MessengerCallState. The active call screen reads a
 * MessengerCallView snapshot and sends call actions back through model.messengerCalls. It keeps
 * only local UI state: whether the controls show, the compact button's position, the self-preview
 * placement and which room a pending permission request belongs to. Per-participant video goes
 * through CallVideo, which hosts a CallTextureView in an AndroidView; the shared remote and local
 * streams use WebRTCVideoView. While minimized, the whole call screen is replaced by a draggable
 * edge button.
 */
package com.bravilia.aa.nativeapp

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.AbsoluteRoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.delay
import org.webrtc.EglBase
import org.webrtc.MediaStream
import org.webrtc.VideoTrack

private val callBlue = Color(0xFF3B82F6)
// The selected glyph button's ring.
private val iOSBlue = Color(0xFF007AFF)
/**
 * Also the fill of every CallControl that is not filled, of the muted microphone and camera
 * states, and of the chat draft field.
 */
private val callMuted = Color(0xFF3A3A3C)
private val callVideoBackground = Color(0xFF1C1C1E)
/**
 * Two-stop diagonal gradients like this one are passed as Brush to backgrounds, so they can be
 * swapped with SolidColor where a control toggles between a gradient and a flat colour.
 */
private val callRed = Brush.linearGradient(listOf(Color(0xFFEF4444), Color(0xFFDC2626)))
private val callGreen = Brush.linearGradient(listOf(Color(0xFF4ADE80), Color(0xFF16A34A)))
private val callHalo = Brush.linearGradient(listOf(Color(0xFF4F46E5), Color(0xFF8B5CF6)))
/**
 * Bottom shade behind the control bar and top shade behind the top bar, so white controls stay
 * readable over bright video.
 */
internal val callShade = Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = .72f)))
internal val callTopShade = Brush.verticalGradient(listOf(Color.Black.copy(alpha = .72f), Color.Transparent))
private val callSpeaker = Brush.linearGradient(listOf(Color(0xFFF59E0B), Color(0xFFD97706)))
private val callVideoEnabled = Brush.linearGradient(listOf(callBlue, Color(0xFF2563EB)))
private val callScreenEnabled = Brush.linearGradient(listOf(Color(0xFF8B5CF6), Color(0xFF7C3AED)))
// Saves the preview placement as width, left and top.
private val callPreviewSaver = listSaver<CallPreviewPlacement, Any>(
    save = { listOf(it.width, it.left, it.top) },
    restore = {
        CallPreviewPlacement(
            width = (it[0] as Number).toFloat(),
            left = (it[1] as Number).toFloat(),
            top = (it[2] as Number).toFloat(),
        )
    },
)

/**
 * The call button that dials [title]. It stays visible, greyed out, when not [enabled].
 */
@Composable
fun MessengerCallEntry(
    title: String,
    enabled: Boolean,
    color: Color = Color(0xFF1D4ED8),
    size: Int = 36,
    legend: ArtLegendController? = null,
    scaleIconWithText: Boolean = true,
    dial: () -> Unit,
) {
    // The accessibility description names the person, so a screen reader announces who will be
    // called rather than the glyph.
    val description = stringResource(R.string.messenger_call_dial_person, title)
    // artLegendButton receives enabled and the dial action, so whether a disabled entry still
    // reacts depends on that modifier; here the only visible effect is the dimmed glyph.
    Box(
        modifier = Modifier
            .size(size.dp)
            .semantics { contentDescription = description }
            .artLegendButton(legend, enabled, dial),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph drops to 45% alpha when disabled. scaleIconWithText decides whether the
        // 22-unit glyph follows the system font scale.
        ReportGlyph('\uf4b9', color.copy(alpha = if (enabled) 1f else .45f), 22, scaleWithText = scaleIconWithText)
    }
}

/**
 * A 74dp round action button: the brush fills the circle, and the 1dp ring turns iOS blue when
 * selected and is otherwise translucent white. The label becomes the accessibility description,
 * because the glyph itself has no text.
 */
@Composable
fun MessengerCallGlyphButton(
    icon: Char,
    label: String,
    background: Brush,
    modifier: Modifier = Modifier,
    foreground: Color = Color.White,
    selected: Boolean = false,
    legend: ArtLegendController? = null,
    action: () -> Unit,
) {
    // clip comes before background so the gradient is cut to the circle; the border is drawn with
    // the same CircleShape so the ring sits on the clipped edge.
    Box(
        modifier = modifier
            .size(74.dp)
            .clip(CircleShape)
            .background(background)
            .border(1.dp, if (selected) iOSBlue else Color.White.copy(alpha = .36f), CircleShape)
            .semantics { contentDescription = label }
            .artLegendButton(
                controller = legend,
                action = action,
            ),
        contentAlignment = Alignment.Center,
    ) {
        ReportGlyph(icon, foreground, 30)
    }
}

/**
 * Shows the shared remote stream, unmirrored, under the test slot "remote".
 */
@Composable
internal fun CallRemoteSurface(
    modifier: Modifier = Modifier,
) {
    CallVideoSurface(
        stream = activeCallVideoStreams.remote,
        modifier = modifier,
        trackSlot = "remote",
        mirror = false,
    )
}

/**
 * Shows the shared local stream mirrored, as a selfie view, under the test slot "local".
 */
@Composable
internal fun CallLocalPreviewSurface(
    modifier: Modifier = Modifier,
) {
    CallVideoSurface(
        stream = activeCallVideoStreams.local,
        modifier = modifier,
        trackSlot = "local",
        mirror = true,
    )
}

// Shows a placeholder while the stream has no video track.
@Composable
private fun CallVideoSurface(
    stream: MediaStream?,
    modifier: Modifier,
    trackSlot: String,
    mirror: Boolean,
) {
    // A black box so the area stays dark both behind the video and behind the placeholder.
    Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        // The renderer is composed whenever a stream object exists, even before it has a track, so
        // it is already attached when the first track arrives.
        stream?.let {
            WebRTCVideoView(
                stream = it,
                modifier = Modifier
                    .fillMaxSize()
                    .testTag(RennConfig.COMPOSE_TEST_TAG),
                mirror = mirror,
                opaque = true,
            )
        }
        // The placeholder covers both a null stream and a stream with no video track yet. In the
        // second case it sits on top of the still-empty renderer.
        if (stream?.videoTracks?.firstOrNull() == null) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                ReportGlyph('\uf4d8', .48f.let { Color.White.copy(alpha = it) }, 42)
                AppText(
                    stringResource(R.string.messenger_call_video_waiting),
                    Color.White.copy(alpha = .75f),
                    10,
                    FontWeight.Bold,
                )
                // An invisible 1dp box whose test tag is the shared tag plus "." and the slot
                // name, for example "<tag>.remote". It exists only while that slot is waiting for
                // video.
                Box(
                    Modifier
                        .size(width = 1.dp, height = 1.dp)
                        .testTag("${RennConfig.COMPOSE_TEST_TAG}.$trackSlot")
                )
            }
        }
    }
}

/**
 * A 48dp pill-shaped text button. When disabled, its colour drops to 45% alpha and clicks are
 * ignored. Padding is applied after clip and background, so the colour fills the padded area too.
 */
@Composable
private fun CallPill(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    foreground: Color = Color.White,
    enabled: Boolean = true,
    action: () -> Unit,
) {
    AppText(
        text,
        foreground,
        13,
        FontWeight.Bold,
        modifier = modifier
            .height(48.dp)
            .clip(CircleShape)
            .background(if (enabled) color else color.copy(alpha = .45f))
            .clickable(enabled = enabled) { action() }
            .padding(horizontal = 22.dp, vertical = 14.dp),
    )
}

// Draws a tappable call-history row.
@Composable
fun MessengerCallHistoryCard(link: ChatCallHistoryLink, enabled: Boolean, open: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // The outer box takes the full width and centres the chip, so a short title gives a compact
    // chip in the middle of the chat.
    Box(Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 6.dp), contentAlignment = Alignment.Center) {
        Row(
            Modifier
                .clip(shape)
                .background(Brush.horizontalGradient(listOf(Color(0xFF6366F1), Color(0xFF818CF8))))
                .clickable(enabled = enabled, role = Role.Button, onClick = open)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ReportGlyph('\uf4cd', Color.White, 16)
            // Falls back to the generic call title when the link has none. weight with fill =
            // false lets a long title wrap or shrink, so the join label beside it always keeps its
            // room.
            Text(
                stringResource(R.string.messenger_call_history_topic, link.title ?: stringResource(R.string.messenger_call_title)),
                modifier = Modifier.weight(1f, fill = false),
                color = Color.White,
                fontFamily = storefrontFont,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp,
            )
            Text(
                stringResource(R.string.messenger_call_join_history),
                color = Color.White.copy(alpha = 0.7f),
                fontFamily = storefrontFont,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 14.sp,
            )
        }
    }
}

/**
 * Root of the call UI. A current call takes priority over an incoming one, and the error dialog is
 * independent of both, so it can appear over either or alone.
 */
@Composable
fun MessengerCallScreen(
    state: MessengerCallState,
    home: SessionScreen.Home?,
    insets: PaddingValues,
    model: SessionViewModel,
    requestScreenShare: () -> Unit,
) {
    val calls = model.messengerCalls
    val call = state.current
    val incoming = state.incoming
    // Saved vertical position, in dp, of the compact button shown when the call is minimized. It
    // lives here, outside the per-room key, so the button keeps its place across rooms and
    // configuration changes.
    val panelHeight = rememberSaveable { mutableFloatStateOf(200f) }

    if (call != null) {
        // Back closes the people panel first, then the chat, and only then minimizes. Remembered
        // per call and controller, so a new snapshot rebuilds the lambda with the current flags.
        val backAction = remember(call, calls) {
            {
                when {
                    call.peopleOpen -> calls.showPeople(false)
                    call.chatOpen -> calls.showChat(false)
                    else -> calls.setMinimized(true)
                }
            }
        }
        // Disabled while minimized, so Back then falls through to whatever handles it below this
        // screen instead of being swallowed.
        BackHandler(enabled = !call.minimized, onBack = backAction)
        // Keying on the room throws away all remembered state in ActiveCall when the room changes:
        // controls timers, permission rooms and preview placement start fresh.
        key(call.room) {
            ActiveCall(call, home, insets, model, panelHeight, requestScreenShare)
        }
    } else if (incoming != null) {
        // During an incoming call Back means declining it.
        BackHandler(onBack = calls::decline)
        IncomingCall(incoming, home, insets, model)
    }

    // state.error is a string resource id; the dialog stays until dismissError clears it, through
    // either the OK button or a dismiss request.
    val error = state.error
    if (error != null) {
        AlertDialog(
            onDismissRequest = calls::dismissError,
            confirmButton = {
                TextButton(onClick = calls::dismissError) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            title = { Text(stringResource(R.string.call_title)) },
            text = { Text(stringResource(error)) },
        )
    }
}

/**
 * The collapsed call button: a square pinned to the right edge, rounded on its left side, draggable vertically
 * and restoring the full call screen on click.
 */
@Composable
private fun CompactCallButton(top: MutableFloatState, insets: PaddingValues, restore: () -> Unit) {
    // Collapsed call button: a 52dp square pinned to the right edge and rounded on its left side.
    // It drags vertically within the insets, and a click restores the full call screen. Its
    // position is kept in the caller's top state.
    val restoreDescription = stringResource(R.string.messenger_call_restore)
    val density = LocalDensity.current
    val translucencyShape = AbsoluteRoundedCornerShape(topLeft = 16.dp, bottomLeft = 16.dp)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The button stays between the top inset (at least 60dp) and the bottom inset / bottom controls.
        val maxY = min(
            maxHeight.value - 120f,
            maxHeight.value - 52f - insets.calculateBottomPadding().value
        ).coerceAtLeast(0f)
        // minY is the top inset but at least 60dp, and never above maxY. For example, with a 40dp
        // top inset it is 60.
        val minY = min(max(60f, insets.calculateTopPadding().value), maxY)
        // The stored value may come from another screen size, so it is clamped again on every
        // layout before use.
        val y = top.floatValue.coerceIn(minY, maxY)
        // Converts a pixel drag to dp and adds it to the clamped current position, then clamps
        // again. Example: at density 2.5 a 50px drag moves the button 20dp. The lambda is rebuilt
        // when bounds or density change, so it never clamps to stale limits.
        val setOffsetY = remember(top, minY, maxY, density) {
            { dragPx: Float ->
                val next = (top.floatValue.coerceIn(minY, maxY) + with(density) { dragPx.toDp().value }).coerceIn(
                    minY,
                    maxY
                )
                top.floatValue = next
            }
        }
        // Order matters: the translucency layer is drawn before clip, so its blurred shadow can
        // spill outside the rounded shape. draggable and clickable share the box, so a short tap
        // restores and a vertical drag moves the button.
        Box(
            Modifier
                .align(AbsoluteAlignment.TopRight)
                .offset { IntOffset(0, y.dp.roundToPx()) }
                .size(52.dp)
                .compactCallTranslucency()
                .clip(translucencyShape)
                .background(Brush.linearGradient(listOf(Color(0xFF8B5CF6), Color(0xFF6366F1))))
                .draggable(rememberDraggableState(setOffsetY), Orientation.Vertical)
                .semantics {
                    this.contentDescription = restoreDescription
                }
                .clickable(role = Role.Button, onClick = restore),
            contentAlignment = Alignment.Center
        ) {
            // The content ignores the system font scale.
            CompositionLocalProvider(LocalDensity provides Density(density.density, fontScale = 1f)) {
                // Density is replaced with fontScale 1, so large system text cannot overflow the
                // fixed 52dp square.
                CompactCallButtonContent()
            }
        }
    }
}

/**
 * Draws a blurred, offset silhouette of the left-rounded button shape behind the content, the whole layer at
 * 75% alpha.
 */
private fun Modifier.compactCallTranslucency(): Modifier = drawWithCache {
    // All measures are converted to pixels once per cache build. drawWithCache runs this block
    // again when the size changes, so the bitmap always matches the button.
    val radius = 12.dp.toPx()
    val topCornerRadius = 16.dp.toPx()
    val shadowOffset = 2.dp.toPx()
    // The bitmap gets padding on every side large enough for the blur radius on both sides plus
    // the offset. Example: at density 2, radius 24px and offset 4px give ceil(52) = 52px of
    // padding.
    val padding = ceil(2 * radius + shadowOffset).toInt()
    val mask = Bitmap.createBitmap(
        ceil(size.width).toInt() + 2 * padding,
        ceil(size.height).toInt() + 2 * padding,
        Bitmap.Config.ARGB_8888
    )
    // The path is the button outline. The radii array is ordered top-left, top-right,
    // bottom-right, bottom-left (x, y each), so only the two left corners are rounded, matching
    // translucencyShape.
    val brush = Path().apply {
        addRoundRect(
            0f,
            0f,
            size.width,
            size.height,
            floatArrayOf(topCornerRadius, topCornerRadius, 0f, 0f, 0f, 0f, topCornerRadius, topCornerRadius),
            Path.Direction.CW
        )
    }
    val paddingPx = padding.toFloat()
    Canvas(mask).apply {
        // Shifts the silhouette into the padded bitmap, then a further shadowOffset to the left
        // and down, so the shadow appears offset from the button.
        translate(paddingPx - shadowOffset, shadowOffset + paddingPx)
        drawPath(
            brush,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0x666366F1
                // BlurMaskFilter softens the filled path's edges by radius, which turns the solid
                // silhouette into a soft shadow.
                maskFilter = BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL)
            }
        )
    }
    val image = mask.asImageBitmap()
    // The bitmap's origin lies padding pixels above and left of the button, so it is drawn at a
    // negative offset to line up.
    val offset = Offset(-paddingPx, -paddingPx)
    // From here on the local size is this Rect, the layer bounds widened by the padding; the
    // initializer still reads the draw size, and the name is reused inside onDrawWithContent.
    val size = Rect(offset.x, offset.y, size.width + paddingPx, size.height + paddingPx)
    val paint = androidx.compose.ui.graphics.Paint().apply {
        this.alpha = 0.75f
    }
    onDrawWithContent {
        val canvas = drawContext.canvas
        // One layer holds both shadow and content, so the 0.75 alpha applies to the combined
        // result rather than separately, and the content does not show the shadow through it.
        canvas.saveLayer(size, paint)
        drawImage(image, offset)
        drawContent()
        canvas.restore()
    }
}

// MARK: - Active call


@Composable
private fun ActiveCall(view: MessengerCallView, home: SessionScreen.Home?, values: PaddingValues, model: SessionViewModel, compactTop: MutableFloatState, requestScreenShare: () -> Unit) {
    // Full-screen active call. It owns the screen-on flag and the permission launchers, and asks
    // for the microphone once joined. It then either shows the compact button when minimized, or
    // the participants, header, preview, top and bottom bars and side panels. Visibility of the
    // controls is a local state shared with child bars through MutableState and MutableLongState
    // parameters.
    val calls = model.messengerCalls
    val context = LocalContext.current
    val activity = context as? Activity
    // Keep the screen on while the call screen is shown.
    DisposableEffect(activity) {
        // Added on entry and cleared when the effect leaves composition. The effect sits above the
        // minimized early return, so the screen also stays on while the call is only minimized.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose { activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
    // Remembers which room a pending microphone permission request belongs to. It is saveable
    // because the system dialog can outlive the activity.
    val microphoneRoomState = rememberSaveable { mutableStateOf<String?>(null) }
    var microphoneRoom by microphoneRoomState
    val cameraRoomState = rememberSaveable { mutableStateOf<String?>(null) }
    var cameraRoom by cameraRoomState
    val deviceSheetState = rememberSaveable { mutableStateOf(false) }
    var deviceSheetOpen by deviceSheetState
    // A permission result is applied only if the current call is still the room recorded when
    // asking. A late answer after the call ended or changed rooms is dropped.
    val microphoneLauncher =
            rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted
        ->
        if (calls.state.value.current?.room == microphoneRoom) calls.microphone(granted)
    }
    val cameraLauncher =
            rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted
        ->
        if (calls.state.value.current?.room == cameraRoom) calls.camera(granted)
    }
    // Request the microphone once the call is joined.
    LaunchedEffect(view.room, view.joined) {
        // Runs again when room or joined changes, but acts only when claimInitialMicrophone(room)
        // returns true. If the permission is already granted, the microphone turns on at once;
        // otherwise the system prompt is launched and the result goes through microphoneLauncher.
        if (view.joined && calls.claimInitialMicrophone(view.room)) {
            microphoneRoom = view.room
            if (ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.RECORD_AUDIO
                    ) == PackageManager.PERMISSION_GRANTED
            ) calls.microphone(true) else microphoneLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    // Saved through callPreviewSaver, so a dragged or pinched self-preview keeps its place across
    // recreation.
    val placement = rememberSaveable(stateSaver = callPreviewSaver) {
        mutableStateOf(CallPreviewPlacement())
    }
    if (view.minimized) {
        // Everything remembered below this return leaves composition while minimized. After
        // restoring, controls visibility and the activity counter start again from their defaults.
        CompactCallButton(compactTop, values) { calls.setMinimized(false) }
        return
    }
    // The call counts as connected once elapsedSince is set; peer is the sole member in a
    // one-to-one call and null otherwise.
    val connected = view.elapsedSince != null
    val peer = view.members.singleOrNull()
    // True only when some remote member has a video track and is flagged as sending camera or
    // screen. A track alone does not count.
    val hasVideo =
            view.remoteVideo.keys.any { it in view.remoteCamera || it in view.remoteScreen }
    // Controls visibility: shown by default, hidden after inactivity during video, tap to toggle.
    val controlsVisibleState = remember { mutableStateOf(true) }
    var controlsVisible by controlsVisibleState
    val controlsActivityState = remember { mutableLongStateOf(0L) }
    var controlsActivity by controlsActivityState
    // Hide the controls 3 seconds after the last activity while video is shown.
    LaunchedEffect(hasVideo, controlsVisible, controlsActivity) {
        if (!hasVideo) {
            controlsVisible = true
        } else if (controlsVisible) {
            delay(3_000)
            controlsVisible = false
        }
    }
    // Elapsed time — ticks every 0.5 s once the call is connected.
    val connectedAt = view.elapsedSince
    val elapsed = remember(connectedAt) { mutableLongStateOf(0L) }
    // Uses elapsedRealtime, so connectedAt must be in the same clock's milliseconds. Whole seconds
    // are recomputed every 500ms, so the display lags by at most half a second. A new connectedAt
    // resets the counter to 0 through the remember key.
    LaunchedEffect(connectedAt) {
        connectedAt ?: return@LaunchedEffect
        while (true) {
            elapsed.longValue = (SystemClock.elapsedRealtime() - connectedAt) / 1_000
            delay(500)
        }
    }
    // Without video the controls are always shown, whatever controlsVisible says.
    val controlsShown = !hasVideo || controlsVisible

    // Tap handling is installed only while there is video and restarts when hasVideo changes.
    // Hiding by tap does not bump the activity counter; showing does, which restarts the 3-second
    // timer.
    Box(Modifier.fillMaxSize().background(Color.Black).imePadding().pointerInput(hasVideo) {
                if (hasVideo) {
                    detectTapGestures(
                            onTap = {
                                if (controlsVisible) {
                                    controlsVisible = false
                                } else {
                                    controlsVisible = true
                                    controlsActivity += 1
                                }
                            }
                    )
                }
            }) {
        // Video / avatar area, full screen.
        if (connected && view.members.isNotEmpty()) {
            // The participants grid is shown only after connecting. Before that the centred avatar
            // below takes its place.
            CallParticipants(view, home, model, Modifier.fillMaxSize())
        }
        // Before connect: a centered large avatar and name.
        if (!connected) {
            Column(
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 112dp avatar: peer is null in group calls, so the avatar then falls back to the
                // title's initial.
                CallAvatar(view.title, peer, home, 112.dp, model)
                Spacer(Modifier.height(22.dp))
                Text(
                        view.title,
                        color = Color.White,
                        fontSize = 24.sp,
                        fontFamily = storefrontFont,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(10.dp))
                Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = callBlue,
                            strokeWidth = 2.dp
                    )
                    // The spinner label says waiting once joined and connecting before, since
                    // connected means elapsedSince is set, which may come later than joining.
                    Text(
                            stringResource(
                                    if (view.joined)
                                            R.string.messenger_call_waiting
                                    else
                                            R.string.messenger_call_connecting
                            ),
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 16.sp
                    )
                }
            }
        }

        // Connected: name and call duration at the top, over the video.
        if (connected) {
            // A zero-offset dark shadow acts as a glow, so the white header stays readable over
            // any video frame. Its blur is 6dp for the name and 4dp for the duration.
            val shadow =
                    Shadow(
                            color = Color.Black.copy(alpha = 0.54f),
                            offset = Offset.Zero,
                            blurRadius = with(LocalDensity.current) { 6.dp.toPx() }
                    )
            Column(
                    modifier =
                            Modifier.align(Alignment.TopCenter)
                                    .padding(top = values.calculateTopPadding() + 60.dp)
                                    .padding(horizontal = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // In a one-to-one call the header shows the peer's name, otherwise the call title.
                val headerTitle = peer?.name ?: view.title
                Text(
                        headerTitle,
                        style =
                                TextStyle(
                                        color = Color.White,
                                        fontSize = 18.sp,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = storefrontFont,
                                        shadow = shadow,
                                        textAlign = TextAlign.Center
                                )
                )
                Spacer(Modifier.height(4.dp))
                // tnum requests tabular digits, so the ticking duration keeps a constant width and
                // does not jitter.
                Text(
                        text = callDuration(elapsed.longValue),
                        style =
                                TextStyle(
                                        color = Color.White.copy(alpha = 0.8f),
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Medium,
                                        fontFamily = storefrontFont,
                                        fontFeatureSettings = "tnum",
                                        shadow =
                                                shadow.copy(
                                                        blurRadius =
                                                                with(LocalDensity.current) {
                                                                    4.dp.toPx()
                                                                }
                                                )
                                )
                )
            }
        }
        // Flip camera button — bottom-end of the call area when a camera is active and switchable.
        if (view.camera && view.canSwitchCamera) {
            // Offset 92dp above the bottom inset, so the button sits just above the bottom control
            // bar.
            AnimatedVisibility(
                    visible = controlsShown,
                    enter =
                            androidx.compose.animation.fadeIn(
                                    androidx.compose.animation.core.tween(300)
                            ),
                    exit =
                            androidx.compose.animation.fadeOut(
                                    androidx.compose.animation.core.tween(300)
                            ),
                    modifier =
                            Modifier.align(Alignment.BottomEnd)
                                    .padding(
                                            end = 14.dp,
                                            bottom = values.calculateBottomPadding() + 92.dp
                                    )
            ) {
                val switchCameraLabel = stringResource(R.string.messenger_call_switch_camera)
                Box(
                        Modifier.size(44.dp)
                                .clip(CircleShape)
                                .background(Color.Black.copy(alpha = 0.5f))
                                .border(1.dp, Color.White.copy(alpha = 0.3f), CircleShape)
                                .semantics {
                                    // Each press keeps the controls visible and restarts their
                                    // hide timer before asking the controller to switch. Clicks
                                    // are disabled while a switch is in progress and while the
                                    // controls are hidden.
                                    contentDescription = switchCameraLabel
                                }
                                .clickable(
                                        role = Role.Button,
                                        enabled = controlsShown && !view.switchingCamera
                                ) {
                                    controlsVisible = true
                                    controlsActivity += 1
                                    calls.switchCamera()
                                },
                        contentAlignment = Alignment.Center
                ) { ReportGlyph('\uf49f', Color.White, 20) }
            }
        }
        // Floating self-preview.
        val eglCtx = view.egl
        val self = view.localVideo
        // The preview needs the camera on, an EGL context and a local track. It is muted-badged
        // when the microphone is off.
        if (view.camera && eglCtx != null && self != null) {
            CallCameraPreview(self, eglCtx, view.frontCamera, !view.microphone, placement)
        }

        // Top bar overlay
        AnimatedVisibility(
                visible = controlsShown,
                enter =
                        androidx.compose.animation.fadeIn(
                                androidx.compose.animation.core.tween(300)
                        ),
                exit =
                        androidx.compose.animation.fadeOut(
                                androidx.compose.animation.core.tween(300)
                        ),
                modifier = Modifier.align(Alignment.TopCenter)
        ) {
            // The callee names its parameters differently from what is passed here. Its
            // controlsVisible receives deviceSheetState, its panelVisible receives
            // controlsVisibleState, and its lastInteraction receives the activity counter.
            ActiveCallContent(
                    values,
                    controlsShown,
                    calls,
                    view,
                    deviceSheetState,
                    controlsVisibleState,
                    controlsActivityState
            )
        }

        // Bottom control bar overlay
        AnimatedVisibility(
                visible = controlsShown,
                enter =
                        androidx.compose.animation.fadeIn(
                                androidx.compose.animation.core.tween(300)
                        ),
                exit =
                        androidx.compose.animation.fadeOut(
                                androidx.compose.animation.core.tween(300)
                        ),
                modifier = Modifier.align(Alignment.BottomCenter)
        ) {
            // videoRoom receives cameraRoomState and micPending receives microphoneRoomState, so
            // room checks in the launchers see the room recorded by the buttons.
            ActiveCallControls(
                    controlsShown,
                    view,
                    values,
                    calls,
                    cameraRoomState,
                    context,
                    cameraLauncher,
                    microphoneRoomState,
                    microphoneLauncher,
                    requestScreenShare,
                    controlsVisibleState,
                    controlsActivityState
            )
        }

        // The chat panel is padded by the full insets and aligned to the right edge.
        if (view.chatOpen) {
            CallChatPanel(
                    view,
                    calls,
                    Modifier.align(Alignment.CenterEnd).padding(values)
            )
        }
        // The pending banner is hidden while either side panel is open, so it never overlaps them.
        if (view.pending.isNotEmpty() && !view.peopleOpen && !view.chatOpen) {
            CallPendingBanner(
                    view.pending,
                    Modifier.align(Alignment.TopCenter)
                            .padding(top = values.calculateTopPadding() + 102.dp)
            )
        }
        if (view.peopleOpen) CallPeoplePanel(view, values, home, model)
    }
    if (deviceSheetOpen) {
        // Closing the device sheet shows the controls again and restarts their hide timer.
        CallDeviceSheet(calls) {
            deviceSheetOpen = false
            controlsVisible = true
            controlsActivity += 1
        }
    }
    // The invite dialog shows whenever the view carries a candidate list; a null list means no
    // dialog.
    view.inviteCandidates?.let { users -> CallInviteDialog(view, users, home, model) }
}

// Top bar of the active call: minimize button and, once joined, chat, people, devices and invite buttons.
@Composable
private fun AnimatedVisibilityScope.ActiveCallContent(
    contentPadding: PaddingValues,
    enabled: Boolean,
    calls: MessengerCalls,
    view: MessengerCallView,
    controlsVisible: MutableState<Boolean>,
    panelVisible: MutableState<Boolean>,
    lastInteraction: MutableLongState,
) {
    // The top bar is padded by the top inset, then extra padding, over a shade that fades
    // downward.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(callTopShade)
            .padding(top = contentPadding.calculateTopPadding())
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // Minimize is available before joining; all other buttons appear only once joined. Every
        // button is disabled while the controls are hidden, even during the fade-out.
        val minimizeLabel = stringResource(R.string.messenger_call_minimize)
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color.White.copy(alpha = 0.1f))
                .semantics { contentDescription = minimizeLabel }
                .clickable(enabled = enabled, role = Role.Button) { calls.setMinimized(true) },
            contentAlignment = Alignment.Center,
        ) {
            ReportGlyph('\uf37d', Color.White, 17)
        }
        if (view.joined) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                val chatLabel = stringResource(R.string.messenger_call_chat)
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.White.copy(alpha = 0.12f))
                        .semantics { contentDescription = chatLabel }
                        .clickable(enabled = enabled, role = Role.Button) {
                            // chatClick and peopleClick receive the controls-visibility state and
                            // the activity counter alongside the controller and view.
                            chatClick(calls, view, panelVisible, lastInteraction)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    ReportGlyph('\uf8c0', Color.White, 17)
                    // The unread count is drawn over the glyph's top-right corner only when
                    // positive.
                    if (view.unread > 0) {
                        Text(
                            view.unread.toString(),
                            color = Color.White,
                            fontSize = 11.sp,
                            modifier = Modifier.align(Alignment.TopEnd),
                        )
                    }
                }
                val devicesLabel = stringResource(R.string.messenger_call_devices)
                val peopleLabel = stringResource(R.string.messenger_call_people)
                Row(
                    modifier = Modifier
                        .height(34.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.White.copy(alpha = 0.12f))
                        .semantics { contentDescription = peopleLabel }
                        .clickable(enabled = enabled, role = Role.Button) {
                            peopleClick(calls, view, panelVisible, lastInteraction)
                        }
                        .padding(horizontal = 9.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ReportGlyph('\uf741', Color.White, 17)
                    // Shows members plus one. Example: two remote members show 3.
                    Text(
                        (view.members.size + 1).toString(),
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = storefrontFont,
                    )
                }
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.White.copy(alpha = 0.12f))
                        .semantics { contentDescription = devicesLabel }
                        .clickable(enabled = enabled, role = Role.Button) {
                            // Here panelVisible is the controls-visibility state and
                            // controlsVisible is the device-sheet state passed by ActiveCall, so
                            // setControlsShown is handed the sheet flag with true.
                            bumpControls(panelVisible, lastInteraction)
                            setControlsShown(controlsVisible, true)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    ReportGlyph('\uf7ec', Color.White, 17)
                }
                val inviteLabel = stringResource(R.string.messenger_call_invite)
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(callHalo)
                        .semantics { contentDescription = inviteLabel }
                        .clickable(enabled = enabled && !view.loadingInvites, role = Role.Button) {
                            // Disabled while invite candidates are loading, so repeated taps
                            // cannot start overlapping loads.
                            inviteClick(calls, panelVisible, lastInteraction)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    ReportGlyph('\uf489', Color.White, 17)
                }
            }
        }
    }
}


@Composable
fun AnimatedVisibilityScope.ActiveCallControls(
    visible: Boolean,
    view: MessengerCallView,
    values: PaddingValues,
    calls: MessengerCalls,
    videoRoom: MutableState<String?>,
    context: Context,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    micPending: MutableState<String?>,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    startScreenShare: () -> Unit,
    controlsVisible: MutableState<Boolean>,
    lastInteraction: MutableLongState
) {
    // End call uses visible alone, so a call can be ended while still connecting.
    val enabled = visible && view.joined   // every control except ending the call needs a joined call
    Row(
        Modifier
            .fillMaxWidth()
            .background(callShade)
            .padding(bottom = values.calculateBottomPadding())
            .padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 14.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // All five buttons pass filled = true, so each shows its own brush and, per CallControl,
        // only a caption while active.
        CallControl(
            R.string.messenger_call_speaker,
            if (view.speaker) '\uF3BA' else '\uF3B7',
            if (view.speaker) callSpeaker else SolidColor(callMuted),
            enabled,
            52.dp,
            view.speaker,
            true
        ) {
            bumpControls(controlsVisible, lastInteraction)
            calls.speaker()
        }
        CallControl(
            R.string.messenger_call_camera,
            '\uF4CD',
            if (view.camera) callVideoEnabled else SolidColor(callMuted),
            enabled,
            52.dp,
            view.camera,
            true
        ) {
            bumpControls(controlsVisible, lastInteraction)
            // Records the room before toggling, so a permission result arriving later is applied
            // only to this room. Turning the camera off needs no permission.
            videoRoom.value = view.room
            if (view.camera) calls.camera(false) else {
                if (
                    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    calls.camera(true)
                } else {
                    cameraPermission.launch(Manifest.permission.CAMERA)
                }
            }
        }
        CallControl(
            R.string.messenger_call_end,
            '\uF762',
            callRed,
            visible,
            62.dp,
            filled = true
        ) {
            calls.end()
        }
        // The colours are inverted relative to the other toggles: an open microphone uses the
        // neutral grey and a muted one shows red.
        CallControl(
            R.string.messenger_call_microphone,
            if (view.microphone) '\uF460' else '\uF45F',
            if (view.microphone) SolidColor(callMuted) else callRed,
            enabled,
            52.dp,
            view.microphone,
            true,
            if (view.microphone) R.string.messenger_call_microphone_on_caption
            else R.string.messenger_call_microphone_off_caption
        ) {
            bumpControls(controlsVisible, lastInteraction)
            if (view.microphone) calls.microphone(false) else {
                // Turning the microphone on goes through requestMicrophone with the launcher and
                // the pending-room state, as the initial join request does.
                requestMicrophone(view, context, calls, micPermission, micPending)
            }
        }
        // Disabled while screen-share consent is pending, so the consent flow cannot be started
        // twice. Starting is delegated to the caller; stopping goes straight to the controller.
        CallControl(
            if (view.screenSharing) R.string.messenger_call_screen_stop
            else R.string.messenger_call_screen,
            '\uF625',
            if (view.screenSharing) callScreenEnabled else SolidColor(callMuted),
            enabled && !view.screenConsentPending,
            52.dp,
            view.screenSharing,
            true
        ) {
            bumpControls(controlsVisible, lastInteraction)
            if (view.screenSharing) calls.stopScreenShare() else startScreenShare()
        }
    }
}

/**
 * One round control with an optional text line below. The brush is used only when filled;
 * otherwise the background is the flat muted colour. The icon size follows the button size: 62dp
 * gives 31sp, 52dp gives 26sp, and any other size 22sp.
 */
@Composable
private fun CallControl(
    labelRes: Int,
    icon: Char,
    brush: Brush,
    enabled: Boolean,
    size: Dp,
    active: Boolean = false,
    filled: Boolean = false,
    captionRes: Int = 0,
    onClick: () -> Unit
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        IconButton(
            onClick = onClick,
            enabled = enabled,
            modifier = Modifier
                .size(size)
                .background(if (filled) brush else SolidColor(callMuted), CircleShape)
        ) {
            Text(
                icon.toString(),
                color = Color.White,
                style = TextStyle(
                    fontFamily = reportIcons,
                    fontSize = when (size) {
                        62.dp -> 31.sp
                        52.dp -> 26.sp
                        else -> 22.sp
                    }
                ),
                fontFamily = reportIcons
            )
        }
        // The caption shows when captionRes is set and the control is active or unfilled. With
        // filled = true, as every caller passes, the microphone caption appears only while the
        // microphone is on.
        if (captionRes != 0 && (active || !filled)) {
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(captionRes).uppercase(Locale.getDefault()),
                color = Color.White,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center
            )
        } else if (!filled) {
            // The upper-cased label appears only under unfilled controls. It uses the default
            // locale so case rules follow the user's language.
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(labelRes).uppercase(Locale.getDefault()),
                color = Color(0xFFBFC8D2),
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center
            )
        }
    }
}

// mm:ss, prefixed with whole hours once the call passes an hour
private fun callDuration(seconds: Long): String {
    // Minutes are taken mod 60, so hours never inflate them. Example: 3725 seconds gives "02:05"
    // and then "1:02:05"; 59 seconds gives "00:59". Locale.ROOT keeps ASCII digits whatever the
    // device locale.
    val clock = String.format(Locale.ROOT, "%02d:%02d", seconds / 60 % 60, seconds % 60)
    if (seconds >= 3600L) {
        return "${seconds / 3600}:$clock"
    }
    return clock
}


/**
 * Floating self-preview with a fixed height-to-width ratio of 1.53. Pinch resizes it and drag
 * moves it, and the result is written back into the saved placement, always clamped to the area.
 */
@Composable
private fun CallCameraPreview(
    track: VideoTrack,
    context: EglBase.Context,
    front: Boolean,
    muted: Boolean,
    placement: MutableState<CallPreviewPlacement>,
) {
    val label = stringResource(R.string.messenger_call_camera_preview)
    val mirrorLabel = stringResource(
        if (front) R.string.messenger_call_front_camera else R.string.messenger_call_back_camera
    )
    val density = LocalDensity.current
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val areaWidth = maxWidth.value
        val areaHeight = maxHeight.value
        // The width is capped at 200dp, at the area's width, and at a height that fits the area.
        // Example: a 400x800dp area gives min(200, 400, 522.9) = 200. This local maxWidth shadows
        // the constraint of the same name from here on.
        val maxWidth = min(200f, min(areaWidth, areaHeight / 1.53f))
        if (maxWidth <= 0f) return@BoxWithConstraints
        // The minimum width is 80dp, but never above the cap, so tiny areas still give a valid
        // range.
        val minWidth = min(80f, maxWidth)

        // Clamps the preview into the available area; a negative left or top means "use the default corner".
        fun place(value: CallPreviewPlacement): CallPreviewPlacement {
            val targetWidth = value.width.coerceIn(minWidth, maxWidth)
            val maxLeft = (areaWidth - targetWidth).coerceAtLeast(0f)
            val maxTop = (areaHeight - 1.53f * targetWidth).coerceAtLeast(0f)
            // Negative coordinates are the default-corner marker: left becomes 14dp in from the
            // right edge and top 14dp down. Example: width 120 in a 400dp-wide area gives maxLeft
            // 280 and left 266.
            val left = (if (value.left < 0f) maxLeft - 14f else value.left).coerceIn(0f, maxLeft)
            val top = (if (value.top < 0f) 14f else value.top).coerceIn(0f, maxTop)
            return CallPreviewPlacement(targetWidth, left, top)
        }

        // Recomputed every composition, so a saved placement from a larger screen is pulled into
        // the current one before drawing.
        val currentPlacement = place(placement.value)
        // Each event reads placement.value afresh, not currentPlacement, so several gesture events
        // within one frame build on each other. Pan is converted from pixels to dp, and rotation
        // is ignored.
        val onTransformation = remember(minWidth, maxWidth, areaWidth, areaHeight, placement, density) {
            { zoomChange: Float, panChange: Offset, _: Float ->
                val current = place(placement.value)
                val nextWidth = current.width * zoomChange
                // Clamped at 0 before place, so dragging past the top or left edge can never turn
                // into a negative value that place would read as the default-corner marker.
                val nextLeft = (current.left + with(density) { panChange.x.toDp().value })
                    .coerceAtLeast(0f)
                val nextTop = (current.top + with(density) { panChange.y.toDp().value })
                    .coerceAtLeast(0f)
                placement.value = place(
                    CallPreviewPlacement(nextWidth, nextLeft, nextTop)
                )
            }
        }
        val transformState = rememberTransformableState(onTransformation)
        // The corner radius scales with size, at width / 16. Example: a 160dp-wide preview gets
        // 10dp corners.
        val shape = RoundedCornerShape((currentPlacement.width / 16f).dp)
        Box(
            modifier = Modifier
                .align(AbsoluteAlignment.TopLeft)
                .offset {
                    IntOffset(
                        x = currentPlacement.left.dp.roundToPx(),
                        y = currentPlacement.top.dp.roundToPx(),
                    )
                }
                .size(
                    width = currentPlacement.width.dp,
                    height = (currentPlacement.width * 1.53f).dp,
                )
                .clip(shape)
                .background(callVideoBackground)
                .border(1.2f.dp, Color.White.copy(alpha = 0.35f), shape)
                .transformable(transformState)
                .semantics { contentDescription = "$label, $mirrorLabel" },
        ) {
            // The 1.2dp inner padding matches the border width, so the video does not cover the
            // border.
            Box(modifier = Modifier.fillMaxSize().padding(1.2f.dp)) {
                CallVideo(
                    track,
                    context,
                    front,
                    Modifier.fillMaxSize(),
                )
                if (muted) {
                    CallMutedBadge(
                        label = stringResource(R.string.messenger_call_microphone_muted),
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(8.dp),
                    )
                }
            }
        }
    }
}

/**
 * Grid of remote participants. Each member gets an equal tile, two per row once there is more than
 * one member. Each tile shows video when available and an avatar otherwise, with a name label and
 * optional screen-share and muted marks.
 */
@Composable
private fun CallParticipants(
    view: MessengerCallView,
    home: SessionScreen.Home?,
    model: SessionViewModel,
    modifier: Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Two tiles per row once more than one member is in the call
        val rows = view.members.chunked(if (view.members.size > 1) 2 else 1)
        for (rowMembers in rows) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (member in rowMembers) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .background(callVideoBackground),
                        contentAlignment = Alignment.Center
                    ) {
                        val track = view.remoteVideo[member.id]
                        val egl = view.egl
                        val screen = member.id in view.remoteScreen
                        // Video is shown only when a track and EGL context exist and the member is
                        // flagged as sending screen or camera. A leftover track with the camera
                        // off shows the avatar instead.
                        if (track != null && egl != null &&
                            (screen || member.id in view.remoteCamera)
                        ) {
                            CallVideo(
                                track,
                                egl,
                                false,
                                Modifier.fillMaxSize()
                            )
                        } else {
                            CallAvatar(
                                member.name,
                                member,
                                home,
                                72.dp,
                                model
                            )
                        }
                        Row(
                            modifier = Modifier
                                .align(Alignment.BottomStart)
                                .padding(8.dp)
                                .background(
                                    Color.Black.copy(alpha = 0.45f),
                                    RoundedCornerShape(8.dp)
                                )
                                .padding(horizontal = 10.dp, vertical = 5.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            if (screen) {
                                val sharing = stringResource(
                                    R.string.messenger_call_screen_sharing
                                )
                                ReportGlyph(
                                    '\uf625',
                                    Color(0xFF22C55E),
                                    12,
                                    Modifier.semantics { contentDescription = sharing }
                                )
                            }
                            // Falls back to the member id when the name is empty, so the label is
                            // never blank.
                            Text(
                                text = member.name.ifEmpty { member.id },
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = TextStyle(
                                    color = Color.White,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    fontFamily = storefrontFont
                                )
                            )
                        }
                        if (member.id in view.remoteMuted) {
                            // The muted description uses member.name directly, without the id
                            // fallback used by the label.
                            CallMutedBadge(
                                stringResource(
                                    R.string.messenger_call_remote_microphone_muted,
                                    member.name
                                ),
                                Modifier
                                    .align(Alignment.BottomEnd)
                                    .padding(8.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

// ── Call chrome: muted badge ──────────────
// A small white glyph over a translucent red rounded square; a non-interactive
// status mark whose accessibility description is the given label.

@Composable
private fun CallMutedBadge(label: String, modifier: Modifier) {
    // The caller's modifier comes first, so its alignment and padding apply outside the 28dp
    // badge.
    Box(
        modifier = modifier
            .size(28.dp)
            .background(Color(0xFFEF4444).copy(alpha = 0.85f), RoundedCornerShape(8.dp))
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { ReportGlyph('\uf45f', Color.White, 14) }
}

// ── Avatar: gradient halo + photo-or-initial ────────────────────
// A circle filled with the gradient halo, showing the member's photo when one is
// available and the name's upper-cased first letter otherwise.

@Composable
private fun CallAvatar(
    name: String,
    member: ChatCallMember?,
    home: SessionScreen.Home?,
    size: Dp,
    model: SessionViewModel,
) {
    // The photo is looked up only when both home and member are known; otherwise the initial is
    // shown.
    val bitmap = if (home != null && member != null) {
        rememberChatAvatar(home, member.id, member.avatar, model)
    } else null
    Box(
        modifier = Modifier.size(size).clip(CircleShape).background(callHalo),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            Image(bitmap, null, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        } else {
            // Uses the first character upper-cased, or "?" for an empty name. The font is 42% of
            // the circle. Example: a 112dp avatar gets a 47.04sp letter.
            val initial = name.firstOrNull()?.toString()?.uppercase() ?: "?"
            Text(
                text = initial,
                color = Color.White,
                fontSize = (size.value * 0.42f).sp,
                fontWeight = FontWeight.Bold,
                fontFamily = storefrontFont,
            )
        }
    }
}

@Composable
internal fun CallVideo(
    track: VideoTrack,
    context: EglBase.Context,
    mirrored: Boolean,
    modifier: Modifier,
) {
    // Keying on the track discards the AndroidView when the track object changes, so the factory
    // builds a new CallTextureView bound to the new track. onRelease frees the renderer when the
    // view leaves composition.
    key(track) {
        AndroidView(
            factory = { CallTextureView(it, context, track) },
            update = { it.setMirrored(mirrored) },
            modifier = modifier,
            onRelease = CallTextureView::releaseRenderer,
        )
    }
}


/**
 * Side chat panel of the call screen: a header with a close button, the
 * message list, and a draft field with a send button.
 */
@Composable
private fun CallChatPanel(
    view: MessengerCallView,
    calls: MessengerCalls,
    modifier: Modifier,
) {
    val state = rememberLazyListState()
    // Scrolls to the newest message whenever the message count changes; edits that keep the count
    // do not scroll.
    LaunchedEffect(view.chat.size) {
        if (view.chat.isNotEmpty()) state.scrollToItem(view.chat.lastIndex)
    }

    // The panel is 90% of the width but at most 380dp, and full height.
    Column(
        modifier = modifier
            .widthIn(max = 380.dp)
            .fillMaxWidth(0.9f)
            .fillMaxHeight()
            .background(Color(0xFF1C1C1E))
            .padding(horizontal = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.messenger_call_chat),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = storefrontFont,
            )
            TextButton(onClick = { calls.showChat(false) }) {
                Text("✕", color = Color.White)
            }
        }
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = state,
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Items are keyed by message id, so ids must be unique within the list, or LazyColumn
            // rejects the duplicate keys.
            items(
                view.chat,
                key = { msg -> msg.id },
            ) { msg ->
                ChatBubble(msg)
            }
        }
        // ── Composer ────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val hint = stringResource(R.string.messenger_call_chat_hint)
            // The field shows view.draft and forwards each edit to calls.draft. The text changes
            // only when the new draft comes back in the next view.
            BasicTextField(
                value = view.draft,
                onValueChange = calls::draft,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 38.dp)
                    .background(callMuted, RoundedCornerShape(12.dp))
                    .semantics { contentDescription = hint }
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                cursorBrush = SolidColor(callBlue),
                maxLines = 3,
                decorationBox = { inner ->
                    if (view.draft.isEmpty()) {
                        // The hint is drawn under the inner text field only while the draft is
                        // empty.
                        Text(hint, color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
                    }
                    inner()
                },
            )
            val send = stringResource(R.string.messenger_call_send)
            // Send is enabled only for a non-blank draft and while no send is in flight, which
            // blocks double sends.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(callBlue, CircleShape)
                    .semantics { contentDescription = send }
                    .clickable(
                        enabled = view.draft.isNotBlank() && !view.sending,
                        role = Role.Button,
                        onClick = calls::send,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                ReportGlyph('\uF734', Color.White, 18)
            }
        }
    }
}
