/*
 * Drives the price-tag printing flow from one state value. StorefrontPriceTagFlow switches on
 * StorefrontPriceTag and shows one of four things: a progress dialog, a card for choosing format
 * and quantity, a searchable store sheet, or a result dialog. Each user action goes back to
 * SessionViewModel. The format card keeps its selection and quantity in saveable state and commits
 * one result. That commit first fades the card out, then calls close or confirm. The card is shown
 * either as a full-screen overlay with its own barrier or inside a Dialog whose window dim follows
 * the same fade. The store sheet filters stores by code or title and lists the current store
 * first.
 */
package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

@Composable
fun StorefrontPriceTagFlow(
    view: StorefrontPriceTag,
    currentStore: String?,
    colors: StorefrontColors,
    model: SessionViewModel,
) {
    // A method reference builds a new function object on each composition; remembering it per
    // model keeps the same instance, so the children get an unchanged lambda while the model stays
    // the same.
    val close = remember(model) { model::closeStorefrontPriceTag }
    when (view) {
        is StorefrontPriceTag.Loading,
        is StorefrontPriceTag.Sending -> {
            // Loading and Sending share this spinner dialog; only in Sending are back press and
            // outside taps ignored, while in Loading they call close.
            Dialog(
                onDismissRequest = close,
                properties = DialogProperties(
                    dismissOnBackPress = view !is StorefrontPriceTag.Sending,
                    dismissOnClickOutside = view !is StorefrontPriceTag.Sending,
                ),
            ) {
                CircularProgressIndicator()
            }
        }

        is StorefrontPriceTag.Format -> {
            val chooseFormat = remember(model) { model::chooseStorefrontPriceTag }
            StorefrontPrintFormat(colors, close, chooseFormat)
        }

        is StorefrontPriceTag.Store -> {
            val queue = remember(model) { model::queueStorefrontPriceTag }
            StorefrontPrintStores(view.options.stores, currentStore, colors, close, queue)
        }

        is StorefrontPriceTag.Result -> {
            // The missing-tag message shows the label itself, or an empty string if there is none,
            // and passes the resource on as warningTitle. Any other message formats the label into
            // its string when there is one, e.g. label "A12" gives stringResource(message, "A12");
            // succeeded is true only for the sent message.
            val resultLabel = view.label
            StorefrontResultDialog(
                message = when {
                    view.message == R.string.storefront_price_tag_missing -> resultLabel.orEmpty()
                    resultLabel != null -> stringResource(view.message, resultLabel)
                    else -> stringResource(view.message)
                },
                succeeded = view.message == R.string.storefront_price_tag_sent,
                colors = colors,
                close = close,
                warningTitle = if (view.message == R.string.storefront_price_tag_missing) {
                    view.message
                } else {
                    null
                },
            )
        }
    }
}

@Composable
fun StorefrontPrintFormat(
    colors: StorefrontColors,
    close: () -> Unit,
    confirm: (StorefrontPriceTagFormat, Int) -> Unit,
    fullscreen: Boolean = false,
    blocked: Boolean = false,
) {
    // Selection and quantity are saved across configuration changes; quantity starts at 1 and is
    // kept when the format changes.
    var selected by rememberSaveable { mutableStateOf<StorefrontPriceTagFormat?>(null) }
    var quantity by rememberSaveable { mutableIntStateOf(1) }
    // Holds the committed pair of format and quantity, where a null format means skip; once it is
    // non-null, every further choice, selection and step is ignored.
    var result by remember { mutableStateOf<Pair<StorefrontPriceTagFormat?, Int>?>(null) }
    val entrance = remember { Animatable(0f) }
    val routeOpacity = remember { Animatable(0f) }
    // The finish effect runs only after the fade-out, so it reads close and confirm through
    // rememberUpdatedState and calls the current ones rather than those captured when the effect
    // started.
    val finish by rememberUpdatedState { format: StorefrontPriceTagFormat?, count: Int ->
        if (format == null) close() else confirm(format, count)
    }
    // Commits at most once and takes the quantity at the moment of the tap; it does nothing while
    // blocked.
    val choose: (StorefrontPriceTagFormat?) -> Unit = { format ->
        if (!blocked && result == null) result = format to quantity
    }
    // Skip, back, outside taps and dialog dismissal all come here, so they close only after the
    // same fade-out as a send.
    val dismiss: () -> Unit = { choose(null) }

    // The scale entrance runs in a child coroutine at the same time as the 200 ms linear fade-in
    // of routeOpacity.
    LaunchedEffect(Unit) {
        launch { entrance.animateTo(1f, emphasizedEntering) }
        routeOpacity.animateTo(1f, tween(200, easing = LinearEasing))
    }
    // Keyed on result, so it does nothing while result is null and runs once per commit.
    LaunchedEffect(result) {
        val committed = result ?: return@LaunchedEffect
        // The fade-out length scales with the current opacity so the exit keeps the same rate,
        // e.g. opacity 0.5 gives round(100.0) = 100 ms back to zero; finish is called only after
        // animateTo returns.
        val start = (200 * routeOpacity.value).roundToInt()
        routeOpacity.animateTo(0f, tween(start, easing = LinearEasing))
        finish(committed.first, committed.second)
    }

    val card: @Composable () -> Unit = card@{
        // Send can be pressed only with a format chosen and before anything is committed.
        val sendEnabled = selected != null && result == null
        val shape = RoundedCornerShape(24.dp)
        val topShape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
        val orange = Brush.linearGradient(printOrange)
        val controlTint = if (colors.dark) Color(0xFF2C2C2E) else Color(0xFFF2F2F7)
        val inkColor = if (colors.dark) Color.White else Color(0xFF1C1C1E)
        // In fullscreen mode the card takes taps with an empty handler, so they never reach the
        // dismissing barrier behind it. When blocked, clearAndSetSemantics hides the card's
        // children from accessibility services.
        Column(
            modifier = Modifier
                .padding(horizontal = 36.dp)
                .widthIn(max = 340.dp)
                .fillMaxWidth()
                .graphicsLayer {
                    // The alpha below multiplies this eased entrance by routeOpacity, so the exit
                    // fade takes effect even once the entrance is done.
                    val appear = printFade.transform(entrance.value)
                    // Elastic overshoot while the card enters.
                    val spring = if (entrance.value == 1f) {
                        // The formula at entrance 1 gives 1 + 2^-10·sin(4.5π) ≈ 1.001, so this
                        // branch pins the settled scale to exactly 1. At entrance 0 it gives 1 +
                        // sin(-π/2) = 0. The easing of emphasizedEntering can push entrance above
                        // 1, and those values still use the formula.
                        1f
                    } else {
                        (2.0.pow(-10.0 * entrance.value) *
                            sin((entrance.value - 0.1) * 2.0 * PI / 0.4) + 1).toFloat()
                    }
                    scaleX = spring
                    scaleY = spring
                    alpha = appear * routeOpacity.value
                }
                .dropShadow(
                    shape,
                    Shadow(radius = 18.dp, color = printOrange.first().copy(alpha = 0.2f), offset = DpOffset(0.dp, 10.dp)),
                )
                .dropShadow(
                    shape,
                    Shadow(radius = 12.dp, color = Color.Black.copy(alpha = if (colors.dark) 0.5f else 0.1f), offset = DpOffset(0.dp, 8.dp)),
                )
                .background(colors.surface, shape)
                .pointerInput(fullscreen) { if (fullscreen) detectTapGestures(onTap = {}) }
                .then(if (blocked) Modifier.clearAndSetSemantics {} else Modifier)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(orange, topShape)
                    .padding(vertical = 28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier.size(64.dp).background(Color.White.copy(alpha = 0.2f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    ReportGlyph('\uf786', Color.White, 36)
                }
                Text(
                    stringResource(R.string.storefront_price_tag_title), modifier = Modifier.padding(top = 14.dp), color = Color.White,
                    fontSize = 20.sp, lineHeight = 28.sp, fontWeight = FontWeight.ExtraBold,
                    fontFamily = FontFamily.SansSerif, letterSpacing = (-0.3).sp,
                )
            }
            Text(
                stringResource(R.string.storefront_price_tag_format),
                modifier = Modifier.fillMaxWidth().padding(start = 24.dp, top = 22.dp, end = 24.dp, bottom = 8.dp),
                color = if (colors.dark) Color.White.copy(alpha = 0.85f) else Color(0xFF374151),
                fontSize = 15.sp, lineHeight = 21.75.sp, fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.SansSerif, letterSpacing = 0.sp,
                textAlign = TextAlign.Center,
            )
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One row per enum entry, in declaration order; a tap selects the format unless
                // the card is blocked or committed.
                StorefrontPriceTagFormat.entries.forEach { format ->
                    StorefrontPrintFormatRow(format, selected == format, controlTint, inkColor) {
                        if (!blocked && result == null) selected = format
                    }
                }
            }
            // The quantity stepper appears only after a format is chosen.
            if (selected != null) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 8.dp)
                        .background(controlTint, RoundedCornerShape(14.dp))
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ReportGlyph('\uf728', printOrange.first(), 18)
                    Text(stringResource(R.string.storefront_price_tag_quantity), modifier = Modifier.weight(1f).padding(start = 10.dp),
                        color = inkColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.sp)
                    // Decrease is enabled only above 1, so quantity never drops below 1; increase
                    // stops at Int.MAX_VALUE, so the += 1 cannot wrap around.
                    StorefrontPrintStep('\uf70f', R.string.storefront_price_tag_decrease, quantity > 1, colors) {
                        if (!blocked && result == null) quantity -= 1
                    }
                    Text(quantity.toString(), modifier = Modifier.padding(horizontal = 14.dp),
                        color = inkColor, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    StorefrontPrintStep('\uf489', R.string.storefront_price_tag_increase, quantity < Int.MAX_VALUE, colors) {
                        if (!blocked && result == null) quantity += 1
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Skip is always clickable and goes through dismiss, which commits a null format
                // that finish turns into close.
                Box(
                    modifier = Modifier.weight(1f).height(48.dp).clip(RoundedCornerShape(14.dp))
                        .background(if (colors.dark) Color(0xFF2C2C2E) else Color(0xFFF3F4F6))
                        .clickable(role = Role.Button, onClick = dismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(stringResource(R.string.storefront_price_tag_skip), color = if (colors.dark) Color.White.copy(alpha = 0.7f) else Color(0xFF6B7280),
                        fontSize = 16.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.sp)
                }
                val disabledTint = if (colors.dark) Color(0xFF2C2C2E) else Color(0xFFE5E5EA)
                // With a selection the button gets the orange gradient and shadow; it is clickable
                // only while sendEnabled, and it commits the selected format with the current
                // quantity.
                Box(
                    modifier = Modifier.weight(1f).height(48.dp)
                        .then(
                            if (selected != null) {
                                Modifier.dropShadow(
                                    RoundedCornerShape(14.dp),
                                    Shadow(radius = 7.dp, color = printOrange.first().copy(alpha = 0.35f), offset = DpOffset(0.dp, 4.dp)),
                                ).background(Brush.horizontalGradient(printOrange), RoundedCornerShape(14.dp))
                            } else {
                                Modifier.background(disabledTint, RoundedCornerShape(14.dp))
                            },
                        )
                        .clip(RoundedCornerShape(14.dp))
                        .clickable(enabled = sendEnabled, role = Role.Button) { selected?.let { choose(it) } },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        stringResource(R.string.storefront_price_tag_send),
                        color = if (selected != null) Color.White else if (colors.dark) Color.White.copy(alpha = 0.38f) else Color(0xFFADB5BD),
                        fontSize = 16.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.sp,
                    )
                }
            }
        }
    }

    // In fullscreen mode this composable draws its own barrier and back handling instead of a
    // Dialog window.
    if (fullscreen) {
        BackHandler(onBack = dismiss)
        val title = stringResource(R.string.storefront_price_tag_title)
        Box(Modifier.fillMaxSize().semantics { paneTitle = title }, contentAlignment = Alignment.Center) {
            // pointerInput(Unit) is never restarted, so the barrier reads dismiss through
            // rememberUpdatedState to always call the current one.
            val onOutside by rememberUpdatedState(dismiss)
            // Barrier alpha is the eased routeOpacity times 0.54: 0 at the start, 0.54 when fully
            // shown, and back to 0 during the exit fade.
            Spacer(
                Modifier.matchParentSize()
                    .graphicsLayer { alpha = printBarrierFade.transform(routeOpacity.value) * 0.54f }
                    .background(Color.Black)
                    .pointerInput(Unit) { detectTapGestures { onOutside() } },
            )
            card()
        }
    } else {
        // usePlatformDefaultWidth is off so the card's own padding and 340 dp width limit decide
        // its size.
        Dialog(
            onDismissRequest = dismiss,
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
        ) {
            val view = LocalView.current
            // Reading routeOpacity.value during composition makes the dialog recompose on every
            // animation frame. SideEffect then copies the eased value to the window dim after each
            // recomposition, so the dim fades with the card. If the view's parent is not a
            // DialogWindowProvider, the dim is left unchanged.
            val protectedDimAmount =
                printBarrierFade.transform(routeOpacity.value) * 0.54f
            SideEffect { (view.parent as? DialogWindowProvider)?.window?.setDimAmount(protectedDimAmount) }
            card()
        }
    }
}

@Composable
private fun StorefrontPrintFormatRow(
    format: StorefrontPriceTagFormat,
    selected: Boolean,
    control: Color,
    ink: Color,
    choose: () -> Unit,
) {
    // An exhaustive when over the four formats, so a new enum entry must get a glyph and gradient
    // here; Standard uses the same orange as the card.
    val (glyph, gradient) = when (format) {
        StorefrontPriceTagFormat.Mini -> '\uf79b' to listOf(Color(0xFF3B82F6), Color(0xFF6366F1))
        StorefrontPriceTagFormat.Standard -> '\uf7a5' to printOrange
        StorefrontPriceTagFormat.Discount -> '\uf3ca' to listOf(Color(0xFF8B5CF6), Color(0xFF7C3AED))
        StorefrontPriceTagFormat.Sticky -> '\uf821' to listOf(Color(0xFFEC4899), Color(0xFFDB2777))
    }
    val shape = RoundedCornerShape(14.dp)
    // A selected row gets its gradient and a tinted shadow; other rows use the plain control tint.
    val modifier = if (selected) {
        Modifier.dropShadow(shape, Shadow(radius = 6.dp, color = gradient.first().copy(alpha = 0.3f), offset = DpOffset(0.dp, 3.dp)))
            .background(Brush.linearGradient(gradient), shape)
    } else Modifier.background(control, shape)
    Row(
        modifier = Modifier.fillMaxWidth().then(modifier).clip(shape).clickable(role = Role.Button, onClick = choose).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(36.dp).background(if (selected) Color.White.copy(alpha = 0.2f) else gradient.first().copy(alpha = 0.1f), RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) { ReportGlyph(glyph, if (selected) Color.White else gradient.first(), 20) }
        Text(stringResource(format.label), modifier = Modifier.weight(1f).padding(start = 12.dp),
            color = if (selected) Color.White else ink, fontSize = 16.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            letterSpacing = 0.sp)
        // Only the selected row shows the trailing mark.
        if (selected) ReportGlyph('\uf3ff', Color.White, 22)
    }
}

/**
 * The step button contains only an icon, so the label resource is set as its content description.
 * When disabled it uses a faint background and the tertiary tint, and it ignores taps.
 */
@Composable
private fun StorefrontPrintStep(icon: Char, label: Int, enabled: Boolean, colors: StorefrontColors, step: () -> Unit) {
    val name = stringResource(label)
    Box(
        modifier = Modifier.size(32.dp).clip(RoundedCornerShape(8.dp))
            .background(if (enabled) printOrange.first().copy(alpha = 0.15f) else if (colors.dark) Color.White.copy(alpha = 0.05f) else Color.Black.copy(alpha = 0.03f))
            .semantics { contentDescription = name }
            .clickable(enabled = enabled, role = Role.Button, onClick = step),
        contentAlignment = Alignment.Center,
    ) { ReportGlyph(icon, if (enabled) printOrange.first() else colors.tertiary, 16) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StorefrontPrintStores(
    stores: List<StoreSnapshot>,
    current: String?,
    colors: StorefrontColors,
    close: () -> Unit,
    choose: (String) -> Unit,
) {
    var query by rememberSaveable { mutableStateOf("") }
    // The query is trimmed and matched case-insensitively against code or title; an empty needle
    // matches every store, because contains("") is always true.
    val needle = query.trim()
    val filtered = stores.filter { it.code.contains(needle, true) || it.title.contains(needle, true) }
        .sortedWith(compareBy { it.code != current })
    val shape = RoundedCornerShape(20.dp)
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val windowInfo = LocalWindowInfo.current
    val density = LocalDensity.current
    // Caps the sheet at 70% of the window container height, converted from pixels to dp: 2000 px
    // at density 2.5 is 800 dp, giving 560 dp.
    val sheetHeight = with(density) { windowInfo.containerSize.height.toDp() } * 0.7f

    // The container is transparent and the built-in drag handle is off; the inner Column draws its
    // own surface, shadow and handle bar, and dismissing the sheet calls close.
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = sheetState,
        containerColor = Color.Transparent,
        scrimColor = Color.Black.copy(alpha = 0.54f),
        dragHandle = null,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, end = 12.dp, bottom = 12.dp)
                .heightIn(max = sheetHeight)
                .dropShadow(
                    shape,
                    Shadow(radius = 15.dp, color = Color.Black.copy(alpha = if (colors.dark) 0.5f else 0.15f), offset = DpOffset(0.dp, 10.dp)),
                )
                .clip(shape)
                .background(colors.surface),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.padding(top = 10.dp).size(width = 40.dp, height = 4.dp).background(if (colors.dark) Color(0xFF3A3A3C) else Color(0xFFD1D1D6), RoundedCornerShape(2.dp)))
            Text(stringResource(R.string.storefront_price_tag_store), modifier = Modifier.padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 10.dp),
                color = colors.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            StorefrontSearch(query, R.string.storefront_store_search, colors, Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp), storefrontFont, onQueryChange = { query = it })
            // When the filter matches nothing, a message replaces the list while the search field
            // and cancel button stay.
            if (filtered.isEmpty()) {
                Text(stringResource(R.string.storefront_price_tag_no_stores), modifier = Modifier.padding(24.dp), color = colors.secondary)
            } else {
                LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
                    // Items are keyed by store code, and LazyColumn requires unique keys, so each
                    // code may appear only once in the list. The full list and the index let the
                    // item decide whether to draw its separator.
                    itemsIndexed(filtered, key = { _, store -> store.code }) { index, store ->
                        storefrontStoreItem(filtered, colors, choose, current, index, store)
                    }
                }
            }
            // Cancel closes the sheet without choosing a store.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 12.dp)
                    .height(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background((if (colors.dark) Color(0xFF2C2C2E) else Color(0xFFF2F2F7)).copy(alpha = 0.6f))
                    .clickable(role = Role.Button, onClick = close),
                contentAlignment = Alignment.Center,
            ) { Text(stringResource(R.string.cancel), color = if (colors.dark) Color(0xFFFF453A) else Color(0xFFFF3B30), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = storefrontFont) }
        }
    }
}

/**
 * A two-stop orange gradient; its first colour also serves as the solid accent for glyphs, shadows
 * and store codes.
 */
private val printOrange = listOf(Color(0xFFF97316), Color(0xFFEA580C))
/**
 * Eases the card's alpha from the entrance value.
 */
private val printFade = CubicBezierEasing(0f, 0f, 0.58f, 1f)
/**
 * Eases both the fullscreen barrier alpha and the dialog window dim from routeOpacity.
 */
private val printBarrierFade = CubicBezierEasing(0.25f, 0.1f, 0.25f, 1f)

/** The entrance of the format card: a short ease-out that overshoots a little before it settles. */
private val emphasizedEntering = tween<Float>(durationMillis = 350, easing = CubicBezierEasing(0.34f, 1.56f, 0.64f, 1f))

/** One store of the print-store list: its code and title; the current store is marked, a tap chooses it. */
@Composable
private fun androidx.compose.foundation.lazy.LazyItemScope.storefrontStoreItem(
    stores: List<StoreSnapshot>,
    colors: StorefrontColors,
    choose: (String) -> Unit,
    current: String?,
    index: Int,
    store: StoreSnapshot,
) {
    Column(Modifier.fillMaxWidth()) {
        // Tapping a row passes the store's code to choose, and the ViewModel queues the tag for
        // that store.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(role = Role.Button) { choose(store.code) }
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(store.code, color = printOrange.first(), fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = storefrontFont)
            Text(store.title, Modifier.weight(1f).padding(start = 12.dp), color = colors.ink, fontSize = 15.sp, fontFamily = storefrontFont)
            // A check mark appears only on the row whose code equals the current store.
            if (store.code == current) Text("\u2713", color = printOrange.first(), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        // A hairline between rows; the last row has none.
        if (index < stores.lastIndex) Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp).height(0.5.dp).background(colors.tertiary))
    }
}
