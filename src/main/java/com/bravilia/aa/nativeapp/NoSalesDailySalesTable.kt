/*
 * Draws a product's daily sales grid: a fixed left column of labels beside a horizontally
 * scrolling strip of day columns, with one cell per visible store. NoSalesDailySalesTable takes
 * archive rows when given, else the live sales for productId, builds a store-to-day-quantity map
 * and derives per-day averages for heat shading. Each quantity goes through ReportSaleValue, which
 * formats it, into SalesCell, which hands archived tables to CatalogSaleCell and otherwise draws a
 * bordered box. One saved expanded flag, flipped by double tap, the count cell or an accessibility
 * action, decides whether other stores' rows show.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Longest gap, in ms, between two successive `up` events that still counts as a double tap. */
private const val SALES_DOUBLE_TAP_TIMEOUT_MS = 600L

/**
 * Handles single- and double-tap on the Daily Sales table body.
 *
 * A second tap whose `up` comes within [SALES_DOUBLE_TAP_TIMEOUT_MS] of the first `up`
 * runs [toggle]; otherwise [singleTap], if given, runs once that timeout has passed.
 */
private suspend fun CoroutineScope.salesTableDoubleTap(
    pointerInput: PointerInputScope,
    toggle: () -> Unit,
    singleTap: (() -> Unit)?,
) {
    var lastUpUptime: Long? = null
    var singleTapJob: Job? = null
    pointerInput.awaitEachGesture {
        val down = awaitFirstDown()
        down.consume()
        val up = waitForUpOrCancellation()
        if (up == null) {
            lastUpUptime = null
            singleTapJob?.cancel()
            return@awaitEachGesture
        }
        up.consume()
        val previousUp = lastUpUptime
        val isDoubleTap = previousUp != null &&
            (up.uptimeMillis - previousUp) in 0..SALES_DOUBLE_TAP_TIMEOUT_MS
        if (isDoubleTap) {
            singleTapJob?.cancel()
            lastUpUptime = null
            toggle()
        } else {
            lastUpUptime = up.uptimeMillis
            singleTapJob = singleTap?.let {
                launch {
                    delay(SALES_DOUBLE_TAP_TIMEOUT_MS)
                    it()
                }
            }
        }
    }
}

/**
 * Returns a tint for weekday values 1, 6 and 7, with separate dark and light shades; any other
 * value gives null, which the day header cell replaces with the panel colour.
 */
fun salesDayColor(weekday: Int, dark: Boolean): Color? = when (weekday) {
    1 -> Color(if (dark) 0xFF694624 else 0xFFFFD7AA)
    6 -> Color(if (dark) 0xFF463A30 else 0xFFFBF0EA)
    7 -> Color(if (dark) 0xFF583F2C else 0xFFFDE3CA)
    else -> null
}

/**
 * Renders the table for one product and store; a non-null archiveSales replaces sales as the
 * source of days, extra stores and quantities, and switches every cell to the archived look.
 */
@Composable
fun NoSalesDailySalesTable(
    sales: NoSalesDailySales?,
    productId: String,
    store: String,
    showsTotal: Boolean,
    markers: ReportSalesMarkers? = null,
    archiveSales: ArchiveSalesRows? = null,
    archiveOrigin: Boolean = false,
    onSingleTap: (() -> Unit)? = null,
) {
    val dark = artDarkTheme()
    val archive = archiveSales != null
    val gold = if (dark) Color(0xFF2C2C2E) else Color(0xFFF2F2F7)
    val panel = if (!dark) Color.White else if (archive) Color(0xFF2C2C2E) else Color(0xFF1C1C1E)
    val secondaryText = Color(if (dark) 0xFFAEAEB2 else 0xFF6E6E73)
    val primaryText = if (dark) Color(0xFFF2F2F7) else Color.Black
    val stroke = when {
        archive && dark -> Color(0xFF3A3A3C)
        archive -> Color(0xFFD1D1D6)
        dark -> Color(0xFF38383A)
        else -> Color(0xFFE5E5EA)
    }
    val days = archiveSales?.days ?: sales?.days ?: emptyList()
    val liveSales = sales?.quantities?.get(productId) ?: emptyMap()
    val otherLiveSales = sales?.otherStoresByProduct?.get(productId) ?: emptyMap()
    // Live mode sorts the other stores by key so their row order is stable; archive mode keeps
    // additionalStores in the order given.
    val stores = archiveSales?.additionalStores ?: otherLiveSales.keys.sorted()
    // With + the right-hand map wins, so if otherLiveSales also has an entry for store it replaces
    // liveSales for that row.
    val salesByStore = archiveSales?.byStore
        ?: (mapOf(store to liveSales) + otherLiveSales)

    // Groups every store's quantity by day key, including stores not currently shown, so totals
    // and averages stay the same when the table expands or collapses. Example: store A has 01 =
    // 2.0 and store B has 01 = 4.0, giving 01 -> [2.0, 4.0].
    val ranges = remember(salesByStore) {
        salesByStore.values.flatMap { it.entries }.groupBy({ it.key }, { it.value })
    }
    // Mean across stores per day, e.g. [2.0, 4.0] -> 3.0; the total row uses it directly as its
    // heat value.
    val averages = remember(ranges) { ranges.mapValues { it.value.average() } }
    // Zero and negative averages are dropped so days without sales do not pull the bottom of the
    // range down; with no positive average both bounds fall back to 0.0.
    val selectedAverages = remember(averages) { averages.values.filter { it > 0.0 } }
    val minAverage = selectedAverages.minOrNull() ?: 0.0
    val maxAverage = selectedAverages.maxOrNull() ?: 0.0

    // Shades a cell between the base colour and the heat colour by where the value sits in the range.
    fun heat(base: Color, minimum: Double, maximum: Double, dark: Boolean, value: Double?): Color {
        // Missing, zero and negative values keep the base colour, so empty days stay unshaded.
        if (value == null || value <= 0.0) return base
        // Equal bounds would divide by zero below; they occur when all positive averages are equal
        // or there are none, and every positive value then gets one fixed shade.
        if (minimum == maximum) {
            return if (dark) Color(0xFF528252) else Color(0xFFC8EEC8)
        }
        // Clamped because store quantities are measured against the range of daily averages and
        // can fall outside it. Example: min 2.0, max 4.0: value 3.0 gives 0.5, value 6.0 gives
        // 1.0, value 1.0 gives 0, which is the base colour.
        val fraction = ((value - minimum) / (maximum - minimum)).toFloat().coerceIn(0f, 1f)
        return lerp(base, if (dark) Color(0xFF528252) else Color(0xFFB2EAD4), fraction)
    }

    val tableDescription = stringResource(R.string.no_sales_daily_sales, store)
    val totalText = stringResource(R.string.no_sales_sales_total)
    val expandText = stringResource(R.string.catalog_card_sales_expand)
    // Saved across configuration changes and keyed by productId and store, so switching to another
    // product or store starts collapsed.
    var expanded by rememberSaveable(productId, store) { mutableStateOf(false) }
    // Collapsed shows only the report's own store; expanded puts it first, followed by the others
    // in stores order.
    val visibleStores = if (expanded) listOf(store) + stores else listOf(store)
    // Live tables size the label column from the longest store name, clamped to 6..10 characters
    // at 6.dp each: a longest name of 8 characters gives 48.dp, one of 3 gives 36.dp.
    val columnWidth = if (archive) {
        36.dp
    } else {
        (((maxOf(store.length, stores.maxOfOrNull { it.length } ?: 0)).coerceIn(6, 10)).times(6)).dp
    }
    val tintedBlue = archiveOrigin
    val blue = when {
        tintedBlue -> Color(0xFF38BDF8)
        dark -> Color(0xFF0A84FF)
        else -> Color(0xFF007AFF)
    }
    // The gesture detector keeps the lambda it captured until it restarts, so it reads onSingleTap
    // through this state to reach the latest callback.
    val singleTap by rememberUpdatedState(onSingleTap)
    // Stays null when no callback is given; the gesture modifier keys on that, so the detector
    // restarts without a tap handler.
    val currentSingleTap = if (onSingleTap == null) null else ({ singleTap?.invoke(); Unit })
    val toggleExpanded = { expanded = !expanded }

    // With no other stores there is nothing to expand, so neither the size animation nor any tap
    // handling is attached and onSingleTap is not called.
    val salesGestureModifier = if (stores.isEmpty()) {
        Modifier
    } else {
        // The detector restarts when product, store or store list change, the same inputs that
        // reset expanded, so toggle never writes to a stale state.
        Modifier
            .animateContentSize(
                animationSpec = tween(
                    durationMillis = 250,
                    easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f),
                ),
            )
            .salesTableDoubleTap(
                key = Triple(productId, store, stores),
                singleTap = currentSingleTap,
                toggle = toggleExpanded,
            )
    }
    val salesTableShape = RoundedCornerShape(10.dp)
    val salesTableCardModifier = if (archive) {
        Modifier.dropShadow(
            shape = salesTableShape,
            shadow = Shadow(
                radius = 6.dp,
                color = if (dark) Color.Black.copy(alpha = 0.20f) else Color.Black.copy(alpha = 0.04f),
                offset = DpOffset(x = 0.dp, y = 2.dp),
            ),
        )
    } else {
        Modifier
    }

    // The shadow comes before clip so it draws outside the rounded shape; clip comes before
    // background so the fill follows the corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(salesTableCardModifier)
            .clip(salesTableShape)
            .background(gold)
            .then(salesGestureModifier)
            .semantics(mergeDescendants = false) {
                contentDescription = tableDescription
                // The expand action is offered only when other stores exist; returning true
                // reports it as handled.
                if (stores.isNotEmpty()) {
                    customActions = listOf(
                        CustomAccessibilityAction(expandText) {
                            expanded = !expanded
                            true
                        },
                    )
                }
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Column {
            // Own store plus the others, e.g. two other stores give "3".
            val countLabel = (stores.size + 1).toString()
            if (stores.isEmpty()) {
                SalesCell(
                    value = countLabel,
                    width = columnWidth,
                    background = panel,
                    border = stroke,
                    color = secondaryText,
                    label = true,
                    archived = archive,
                )
            } else {
                val countCellClickable = Modifier
                    .clickable(
                        onClickLabel = expandText,
                        role = Role.Button,
                        onClick = toggleExpanded,
                    )
                Box(
                    modifier = countCellClickable,
                    contentAlignment = Alignment.TopStart,
                ) {
                    SalesCell(
                        value = if (archive) {
                            countLabel
                        } else {
                            // Live tables add an arrow showing the current expanded state; archive
                            // tables show only the number.
                            countLabel + if (expanded) " ▴" else " ▾"
                        },
                        width = columnWidth,
                        background = panel,
                        border = stroke,
                        color = if (archive) secondaryText else blue,
                        label = true,
                        archived = archive,
                    )
                }
            }
            if (showsTotal) {
                SalesCell(
                    value = totalText,
                    width = columnWidth,
                    background = gold,
                    border = stroke,
                    color = secondaryText,
                    label = true,
                    archived = archive,
                )
            }
            // One label per visible store; the own store uses the accent colour, and the last row
            // passes bottom = false.
            visibleStores.forEach { visibleStore ->
                SalesCell(
                    value = visibleStore,
                    width = columnWidth,
                    background = gold,
                    border = stroke,
                    color = if (visibleStore == store) blue else secondaryText,
                    label = true,
                    bottom = visibleStore != visibleStores.last(),
                    wrapLabel = true,
                    archived = archive,
                )
            }
        }
        val viewConfiguration = LocalViewConfiguration.current
        // Delegates every ViewConfiguration value except minimumTouchTargetSize, set to zero so
        // content in the day strip is not enlarged to the platform minimum; remembered so a new
        // object appears only when the real configuration changes.
        val tightTouchTargets = remember(viewConfiguration) {
            object : ViewConfiguration by viewConfiguration {
                override val minimumTouchTargetSize: DpSize = DpSize.Zero
            }
        }
        // Right-to-left layout makes LazyRow place the first entry of days at the right edge, so
        // the strip starts from the right.
        CompositionLocalProvider(
            LocalLayoutDirection provides LayoutDirection.Rtl,
            LocalViewConfiguration provides tightTouchTargets,
        ) {
            LazyRow(Modifier.weight(1f)) {
                // LazyRow needs unique keys; two days with the same key make it throw.
                items(days, key = { it.key }) { day ->
                    Column(Modifier.width(24.dp)) {
                        val daySales = ranges[day.key]
                        val average = averages[day.key]
                        SalesCell(
                            value = day.label,
                            width = 24.dp,
                            background = salesDayColor(day.weekday, dark) ?: panel,
                            border = stroke,
                            color = secondaryText,
                            label = true,
                            archived = archive,
                        )
                        // The total cell sums all stores' quantities for the day and is shaded by
                        // the day's average, while store cells below are shaded by their own
                        // quantity.
                        if (showsTotal) {
                            ReportSaleValue(
                                quantity = daySales?.sum(),
                                date = day.label,
                                store = totalText,
                                fill = heat(panel, minAverage, maxAverage, dark, average),
                                border = stroke,
                                text = secondaryText,
                                archived = archive,
                                bottom = true,
                            )
                        }
                        visibleStores.forEach { reportedStore ->
                            val quantity = salesByStore[reportedStore]?.get(day.key)
                            // Peak markers apply only to the report's own store row and, when
                            // present, replace the heat shade.
                            val markerColor = markers
                                ?.takeIf { reportedStore == store }
                                ?.peakColor(day.key)
                            ReportSaleValue(
                                quantity = quantity,
                                date = day.label,
                                store = reportedStore,
                                fill = markerColor ?: heat(panel, minAverage, maxAverage, dark, quantity),
                                border = stroke,
                                text = if (reportedStore == store && archiveOrigin) blue else primaryText,
                                archived = archive,
                                bottom = reportedStore != visibleStores.last(),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Keys pointerInput on key and on whether a single-tap handler exists, so the detector restarts
 * when either changes; with onDoubleTap set, detectTapGestures delivers a single tap only after
 * the double-tap window passes without a second tap.
 */
fun Modifier.salesTableDoubleTap(
    key: Any,
    singleTap: (() -> Unit)?,
    toggle: () -> Unit,
): Modifier = pointerInput(key, singleTap != null) {
    coroutineScope {
        detectTapGestures(
            onDoubleTap = { toggle() },
            onTap = singleTap?.let { tap -> { _: Offset -> tap() } },
        )
    }
}

/**
 * Shows one day's quantity for one store; date and store feed only the archived accessibility
 * description.
 */
@Composable
internal fun ReportSaleValue(
    quantity: Double?,
    date: String,
    store: String,
    fill: Color,
    border: Color,
    text: Color,
    archived: Boolean,
    bottom: Boolean,
) {
    // Accepts only finite non-negative values and rounds ties up: 2.5 -> "3", 0.0 -> "0"; null,
    // negative, NaN and infinite values all give an empty cell.
    val quantityText = quantity
        ?.takeIf { it in 0.0..Double.MAX_VALUE }
        ?.roundToLong()
        ?.toString()
        .orEmpty()
    // Live cells carry no description; archived ones announce date, store and quantity, using the
    // missing-value string when the text is empty.
    val description = if (!archived) {
        null
    } else {
        stringResource(
            R.string.catalog_card_sales_cell,
            date,
            store,
            quantityText.ifEmpty { stringResource(R.string.catalog_card_sales_missing) },
        )
    }
    SalesCell(
        value = quantityText,
        width = 24.dp,
        background = fill,
        border = border,
        color = text,
        description = description,
        archived = archived,
        bottom = bottom,
    )
}

/**
 * Draws one grid cell; archived cells are drawn entirely by CatalogSaleCell, which is not given
 * width, while live cells are a box of that width, at least 13.dp tall, with a 0.5.dp border.
 */
@Composable
internal fun SalesCell(
    value: String,
    width: Dp,
    background: Color,
    border: Color,
    color: Color,
    label: Boolean = false,
    description: String? = null,
    archived: Boolean = false,
    bottom: Boolean = true,
    wrapLabel: Boolean = false,
) {
    if (archived) {
        CatalogSaleCell(
            value,
            color,
            background,
            border,
            bottom,
            label,
            description,
            wrapLabel,
        )
        return
    }
    Box(
        modifier = Modifier
            .width(width)
            .heightIn(min = 13.dp)
            .background(background)
            .border(0.5.dp, border)
            .then(
                if (description == null) {
                    Modifier
                } else {
                    Modifier.semantics(mergeDescendants = true) { contentDescription = description }
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Text stays on one line: with wrapLabel it shrinks in steps from 11.sp down to 8.sp and
        // then ellipsizes, otherwise it stays at 11.sp and is clipped; labels are bold, values
        // semibold.
        BasicText(
            text = value,
            style = LocalTextStyle.current.copy(
                color = color,
                fontSize = 11.sp,
                lineHeight = 12.sp,
                fontWeight = if (label) FontWeight.Bold else FontWeight.SemiBold,
                letterSpacing = 0.sp,
            ),
            maxLines = 1,
            overflow = if (wrapLabel) TextOverflow.Ellipsis else TextOverflow.Clip,
            autoSize = if (wrapLabel) {
                TextAutoSize.StepBased(
                    minFontSize = 8.sp,
                    maxFontSize = 11.sp,
                )
            } else {
                null
            },
        )
    }
}

/** The day's number as the table's day cells show it ("07" shows as "7"). */
internal val ReportSaleDay.label: String get() = key.takeLast(2).toInt().toString()

/** A marked day's shade in the report's own store row: the selected day stronger, other marked days lighter. */
internal fun ReportSalesMarkers.peakColor(day: String): Color? = when (day) {
    // selectedDay is checked first, so a day that is also in dates gets the stronger shade.
    selectedDay -> Color(0xFFF2B84B)
    in dates -> Color(0x80F2B84B)
    else -> null
}
