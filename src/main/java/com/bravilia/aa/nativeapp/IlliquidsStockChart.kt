/*
 * Draws a per-store stock chart: one column per store, each with a stock bar above a stock-days
 * bar, with an optional axis of stock values on the left. IlliquidsStockChart passes a position's
 * readings to StoreStockChart. StoreStockChart sorts the stores, works out the scales that all
 * columns share, and lays out one IlliquidsStockColumn per store in a Row that uses the centring
 * arrangement from stockChartArrangement. When not archived the Row scrolls horizontally at scale
 * 1. When archived, a binary search picks a horizontal scale so the whole Row fits the available
 * width. IlliquidsStockBar draws a single bar and, when days pass the threshold, a number label
 * shrunk to fit inside it.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToLong

/**
 * Fallback threshold used when the setting is missing or is not a Number.
 */
private const val DefaultStockDays = 30

private val statusRed = Color(0xFFFF3B30)
private val statusGray = Color(0xFF8E8E93)

/**
 * Reads the data_stock_days setting and truncates it with toInt, so 45.9 becomes 45. Values that
 * are not a Number fall back to 30. Negative values are returned unchanged, and StoreStockChart
 * coerces them to zero.
 */
@Composable
fun stockDaysThreshold(): Int =
    LocalMobileSettings.current["data_stock_days"]?.let { it as? Number }?.toInt() ?: DefaultStockDays

/**
 * Matching is exact and case-sensitive, with no trimming. A null status or any unlisted string
 * gets the caller's unknown colour.
 */
fun stockStatusColor(status: String?, unknown: Color): Color = when (status) {
    "Активный" -> statusGray
    "ААкция", "Акция", "ПАкция" -> Color(0xFF34C759)
    "Пассив", "Пассивный" -> statusRed
    "Пробный" -> Color(0xFF007AFF)
    else -> unknown
}

@Composable
fun IlliquidsStockChart(
    item: IlliquidsPosition,
    ownStore: String?,
    dark: Boolean,
    modifier: Modifier = Modifier,
) {
    // The position's own store becomes the highlighted column.
    StoreStockChart(
        readings = item.stockChart,
        unit = item.unit,
        ownStore = ownStore,
        highlightedStore = item.store,
        dark = dark,
        modifier = modifier,
    )
}

/** Chart of stock per store: one column per store with a stock bar and a stock-days bar;
 *  days are capped at the data_stock_days threshold. When archived, the chart is scaled
 *  down to fit the available width instead of scrolling. */
@Composable
fun StoreStockChart(
    readings: List<IlliquidsStoreStock>,
    unit: String?,
    ownStore: String?,
    highlightedStore: String?,
    dark: Boolean,
    modifier: Modifier = Modifier,
    barWidth: Dp = 11.dp,
    archived: Boolean = false,
    unknownStatusColor: Color = if (dark && !archived) Color(0xFF2C2C2E) else Color(0xFFE5E5EA),
) {
    // With no readings nothing is composed, not even the axis.
    if (readings.isEmpty()) return
    val sorted = remember(readings, ownStore, highlightedStore) {
        // Orders columns with the own store first (key 0), then the highlighted store (1), then
        // the rest (2). Ties are broken by store name. If ownStore equals highlightedStore, the
        // first when branch wins and that store sorts as 0.
        readings.sortedWith(compareBy({ r -> when (r.store) { ownStore -> 0; highlightedStore -> 1; else -> 2 } }, { it.store }))
    }
    // Readings with null stock or null days are left out of the scales, but they still get a
    // column from sorted.
    val stocks = remember(sorted) { sorted.mapNotNull { it.stock } }
    val days = remember(sorted) { sorted.mapNotNull { it.stockDays } }
    // With no stock values the maximum is 0.0, so chartHeight draws every stock bar at its 2dp
    // minimum.
    val maxStock = stocks.maxOrNull()?.toDouble() ?: 0.0
    // The axis shows the maximum, then the minimum. distinct merges them when equal: stocks [12,
    // 5, 12] give ticks [12, 5], and stocks [7, 7] give the single tick [7].
    val ticks = listOfNotNull(stocks.maxOrNull(), stocks.minOrNull()).distinct()
    // A negative setting becomes 0. That caps every days bar at the minimum height and turns off
    // period labels.
    val dayLimit = stockDaysThreshold().coerceAtLeast(0)
    // Largest days value clamped into 0..dayLimit. With a limit of 30 and a largest value of 75
    // the scale is 30, so any column at or past 30 days draws its days bar at full height.
    val scaleDays = (days.maxOrNull()?.toDouble() ?: 0.0).coerceIn(0.0, dayLimit.toDouble())
    // Mass units are trimmed and lowercased before the check. The "шт" check is exact and also
    // needs every stock value to be whole; an empty stock list passes all.
    val weighted = unit?.trim()?.lowercase() in setOf("кг", "г", "гр", "kg", "g") ||
        (unit == "шт" && stocks.all { it % 1.0 == 0.0 })
    val lineColor = Color(if (dark) 0xFFAEAEB2 else 0x993C3C43)
    // In archived mode with two ticks, every column gets an extra 6dp of top padding.
    val chartGap = if (archived && ticks.size > 1) 6.dp else 0.dp
    // In archived mode, when any highlighted column exists, the axis moves down 2.5dp, the same
    // inset the highlighted columns draw inside their border.
    val chartTopPadding = if (archived) {
        if (readings.any { it.store == ownStore || it.store == highlightedStore }) 2.5.dp else 0.dp
    } else {
        0.dp
    }
    // Shared body for both layout branches. scale shrinks only widths, bar gaps and horizontal
    // insets; heights stay fixed.
    val chart = @Composable { chartModifier: Modifier, scale: Float ->
        val hasAxis = ticks.isNotEmpty()
        // Rebuilt only when the scaled gap or the presence of the axis changes.
        val arrangement = remember(scale, hasAxis) {
            stockChartArrangement(2.dp * scale, hasAxis = hasAxis)
        }
        Row(
            modifier = chartModifier.widthIn(min = 48.dp),
            horizontalArrangement = arrangement,
            verticalAlignment = Alignment.Top,
        ) {
            if (ticks.isNotEmpty()) {
                Column(
                    modifier = Modifier
                        .padding(top = chartTopPadding)
                        .heightIn(min = 20.dp),
                    verticalArrangement = if (ticks.size == 1) Arrangement.Center else Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    // Each tick is a right-aligned label followed by a 3×1dp mark. The archived
                    // width fit below adds these same widths to its total.
                    ticks.forEach { value ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = chartStockLabel(value, weighted),
                                color = when {
                                    value < 0 -> statusRed
                                    value == 0.0 -> statusGray
                                    dark -> Color.White
                                    else -> Color.Black
                                },
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = storefrontFont,
                                lineHeight = 12.sp,
                                maxLines = 1,
                            )
                            Box(
                                modifier = Modifier
                                    .size(3.dp, 1.dp)
                                    .background(lineColor),
                            )
                        }
                    }
                }
            }

            sorted.forEach { row ->
                key(row.store) {
                    IlliquidsStockColumn(
                        reading = row,
                        maximum = maxStock,
                        maximumDays = scaleDays,
                        dayLimit = dayLimit,
                        weighted = weighted,
                        highlight = when (row.store) {
                            ownStore -> Color(0xFF34C759)
                            highlightedStore -> Color(0xFF8B5CF6)
                            else -> null
                        },
                        stockColor = stockStatusColor(row.status, unknownStatusColor),
                        barWidth = barWidth,
                        chartTop = chartGap,
                        scale = scale,
                    )
                }
            }
        }
    }
    if (!archived) {
        // Not archived: full size, and the Row scrolls when it overflows.
        chart(modifier.horizontalScroll(rememberScrollState()), 1f)
    } else {
        BoxWithConstraints(modifier = modifier) {
            val textMeasurer = rememberTextMeasurer()
            val density = LocalDensity.current
            val textStyle = TextStyle(
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = storefrontFont,
            )
            // Width in pixels of the widest tick label, or null when there is no axis.
            val maxLabelWidthPx = ticks.maxOfOrNull { value ->
                textMeasurer.measure(chartStockLabel(value, weighted), textStyle).size.width
            }
            // Highlighted columns are 5dp wider, matching the 2 × 2.5dp inset that
            // IlliquidsStockColumn adds around them.
            val storeWidthDp = sorted.map { row ->
                val highlighted = row.store == ownStore || row.store == highlightedStore
                if (highlighted) barWidth + 5.dp else barWidth
            }
            val availableWidthPx = with(density) { maxWidth.roundToPx() }
            val chartScale = remember(
                storeWidthDp,
                maxLabelWidthPx,
                availableWidthPx,
                density,
            ) {
                // Axis labels plus the tick mark and its spacing.
                val labelWidthPx = if (maxLabelWidthPx != null) {
                    // The label width plus the 3dp tick mark plus the 2dp spacing inside the tick
                    // Row.
                    maxLabelWidthPx +
                        with(density) { 3.dp.roundToPx() } +
                        with(density) { 2.dp.roundToPx() }
                } else {
                    0
                }
                // The Row puts a gap between each pair of children. With an axis there are n
                // columns plus the axis, so n gaps; without one there are n − 1.
                val gapCount = storeWidthDp.size - if (maxLabelWidthPx != null) 0 else 1

                // Each width is rounded to pixels separately, so the total is checked in whole
                // pixels.
                fun fitsChartWidth(scale: Float): Boolean {
                    val lineWidth = labelWidthPx + gapCount * with(density) { (2.dp * scale).roundToPx() }
                    val totalWidth = storeWidthDp.sumOf {
                        with(density) { (it * scale).roundToPx() }
                    }
                    return lineWidth + totalWidth <= availableWidthPx
                }

                // The chart is never enlarged; it only shrinks when the full-size layout would
                // overflow.
                if (fitsChartWidth(1f)) {
                    1f
                } else {
                    // Binary search for the largest scale that still fits.
                    var low = 0f
                    var high = 1f
                    // Ten halvings narrow the interval to 1/1024. low only ever holds a scale that
                    // fits, or 0, so the result never overflows. If even tiny scales fail because
                    // the labels alone are too wide, the result approaches 0.
                    repeat(10) {
                        val middle = (low + high) / 2
                        if (fitsChartWidth(middle)) low = middle else high = middle
                    }
                    low
                }
            }
            // The outer modifier is already on BoxWithConstraints, so the chart gets a plain
            // Modifier.
            chart(Modifier, chartScale)
        }
    }
}

/** Spaced arrangement that centres the bars (everything after the axis column, if any) in the leftover width. */
private fun stockChartArrangement(
    gap: Dp,
    hasAxis: Boolean,
): Arrangement.Horizontal = object : Arrangement.Horizontal {
    // Packs the children with the given gap first; arrange then shifts the bars into the leftover
    // space.
    private val packed = Arrangement.spacedBy(gap)

    override val spacing: Dp = gap

    override fun Density.arrange(
        totalSize: Int,
        sizes: IntArray,
        layoutDirection: LayoutDirection,
        outPositions: IntArray,
    ) {
        with(packed) { arrange(totalSize, sizes, layoutDirection, outPositions) }
        // Width of the packed content. Example: total 200px, sizes [30, 11, 11] and a 2px gap give
        // used = 56, offset = 144 and a shift of 72. The axis at index 0 stays where it was
        // packed.
        val usedSize = sizes.sum() + (sizes.size - 1).coerceAtLeast(0) * gap.roundToPx()
        val offset = (totalSize - usedSize).coerceAtLeast(0)
        // Positions are absolute x values. In right-to-left layout the packed content sits on the
        // right, so it shifts left by the same amount.
        val lead = if (layoutDirection == LayoutDirection.Ltr) offset / 2 else -(offset / 2)
        // When there is an axis, index 0 is skipped so it stays at the packed edge.
        for (index in (if (hasAxis) 1 else 0) until sizes.size) {
            outPositions[index] += lead
        }
    }
}

@Composable
private fun IlliquidsStockColumn(
    reading: IlliquidsStoreStock,
    maximum: Double,
    maximumDays: Double,
    dayLimit: Int,
    weighted: Boolean,
    highlight: Color?,
    stockColor: Color,
    barWidth: Dp,
    chartTop: Dp,
    scale: Float,
) {
    // Each column owns its menu state; a tap opens it and dismissing closes it.
    var menuOpen by remember { mutableStateOf(false) }
    val borderWidth = 1.5.dp
    val outlineShape = RoundedCornerShape(2.dp)
    val outlineModifier = if (highlight == null) {
        Modifier
    } else {
        Modifier.border(borderWidth, highlight, outlineShape)
    }
    val noData = stringResource(R.string.illiquids_stock_no_data)
    val stock = reading.stock
    val stockText = if (stock == null) noData else chartStockLabel(stock, weighted)
    val days = reading.stockDays
    // Missing stock or days show the no-data string in the description.
    val daysText = days?.let { stockQuantity(it) }
        ?.let { stringResource(R.string.illiquids_stock_days_value, it) }
        ?: noData
    val description = stringResource(
        R.string.illiquids_stock_chart_label,
        reading.store,
        reading.status ?: noData,
        stockText,
        daysText,
    )
    // Null days count as 0. Negative days draw at the minimum height, and both cases get the red
    // colour below.
    val daysValue = reading.stockDays ?: 0.0
    val clampedDays = daysValue.coerceAtLeast(0.0)
    val dayScale = dayLimit.toDouble()
    val cappedDays = clampedDays.coerceAtMost(dayScale)
    // Whole number of times the days exceed the limit. With a limit of 30, 75 days gives 2, while
    // exactly 30 days gives null. A limit of 0 always gives null, so there is no division by zero.
    val periodScale = if (dayLimit > 0 && clampedDays > dayScale) {
        (clampedDays / dayScale).toInt()
    } else {
        null
    }
    // The period line is added only to the accessibility text; the dropdown shows the plain
    // description.
    val accessibilityDescription =
        if (periodScale == null) description else "$description\n${stringResource(R.string.illiquids_stock_periods, dayLimit, periodScale)}"
    // A highlighted column grows by 2 × 2.5dp in each direction and then pads back in by 2.5dp.
    // This keeps the bars barWidth by 41dp inside the 1.5dp border. Only the horizontal parts
    // follow scale.
    val inset = if (highlight == null) 0.dp else 2.5.dp
    val highlightInset = (inset.value * 2).dp
    val sizeModifier = Modifier
        .size((barWidth + highlightInset) * scale, 41.dp + highlightInset)
        .padding(inset * scale, inset)
    Box {
        Column(
            modifier = Modifier
                .padding(top = chartTop + if (highlight == null) 2.5.dp else 0.dp)
                .then(outlineModifier)
                .clickable(role = Role.Button) {
                    menuOpen = true
                }
                .semantics { contentDescription = accessibilityDescription }
                .then(sizeModifier),
        ) {
            // The column splits into two equal halves with a 1dp spacer between them. The stock
            // bar sits at the bottom of the upper half and grows upward; the days bar hangs from
            // the top of the lower half and grows downward.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.BottomCenter,
            ) {
                // A null stock is drawn as 0, which gives the 2dp minimum bar.
                IlliquidsStockBar(chartHeight(stock ?: 0.0, maximum), stockColor)
            }
            Spacer(modifier = Modifier.height(1.dp))
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopCenter,
            ) {
                IlliquidsStockBar(
                    height = chartHeight(cappedDays, maximumDays),
                    color = if (daysValue <= 1.0) statusRed else statusGray,
                    periods = periodScale,
                )
            }
        }
        // The menu is anchored to the enclosing Box and repeats the description as text.
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false },
        ) {
            Text(
                text = description,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
    }
}

@Composable
private fun IlliquidsStockBar(height: Dp, color: Color, periods: Int? = null) {
    val modifier = Modifier
        .fillMaxWidth()
        .height(height)
        .background(color, RoundedCornerShape(1.dp))
    if (periods == null) {
        Box(modifier = modifier)
        return
    }
    val label = periods.toString()
    // Longer numbers start smaller: 3 digits use 3sp, 2 digits use 5sp, and a single digit uses
    // 9.9sp.
    val fontSize = when {
        periods > 99 -> 3.sp
        periods > 9 -> 5.sp
        else -> 9.9.sp
    }
    val style = LocalTextStyle.current.copy(
        fontSize = fontSize,
        fontWeight = FontWeight.Bold,
        lineHeight = fontSize,
    )
    val textMeasurer = rememberTextMeasurer()
    BoxWithConstraints(modifier = modifier, contentAlignment = Alignment.Center) {
        fun scaledStyle(scale: Float): TextStyle =
            style.copy(fontSize = fontSize * scale, lineHeight = fontSize * scale)

        // Finds the largest scale up to 1 at which the label fits the bar's width and height. It
        // is recomputed when the label, style or constraints change.
        val textScale = remember(label, style, constraints, textMeasurer) {
            fun size(scale: Float) =
                textMeasurer.measure(label, scaledStyle(scale), softWrap = false, maxLines = 1).size

            val initial = size(1f)
            val maxWidthPx = constraints.maxWidth
            val maxHeightPx = constraints.maxHeight

            fun fits(scale: Float): Boolean {
                val measured = size(scale)
                return measured.width <= maxWidthPx && measured.height <= maxHeightPx
            }

            // First estimate from proportions. A 20px-wide label in a 10px bar gives 0.5.
            // coerceAtLeast(1) guards against an empty measurement; a zero-size bar gives 0.
            var high = min(
                1f,
                min(
                    maxWidthPx.toFloat() / initial.width.coerceAtLeast(1),
                    maxHeightPx.toFloat() / initial.height.coerceAtLeast(1),
                ),
            )
            // The proportional estimate is checked by measuring the text, and an 8-step search is
            // run only when the estimate fails.
            if (high != 0f && !fits(high)) {
                // Binary search for the largest scale at which the label fits the bar.
                var low = 0f
                repeat(8) {
                    val middle = (low + high) / 2
                    if (fits(middle)) low = middle else high = middle
                }
                high = low
            }
            high
        }
        // A zero scale means the label cannot fit, so only the bar is shown.
        if (textScale > 0f) {
            Text(
                text = label,
                color = Color.White,
                softWrap = false,
                maxLines = 1,
                style = scaledStyle(textScale),
            )
        }
    }
}

/**
 * For weighted values under 10 in magnitude, the value is rounded to one decimal first, so 3.46
 * becomes 3.5. Any dot in the formatted result is then replaced with a comma.
 */
private fun chartStockLabel(value: Double, weighted: Boolean): String = if (weighted && abs(value) < 10) {
    stockQuantity((value * 10).roundToLong() / 10.0).replace('.', ',')
} else {
    stockQuantity(value)
}

/** Linear scale with a 2dp minimum so small positions remain visible. */
private fun chartHeight(value: Double, maximum: Double): Dp {
    // The height runs from 2dp up to 17dp at the maximum. For example, 5 out of 10 gives 2 + 7.5 =
    // 9.5dp. Zero, negative, or a non-positive maximum all give 2dp.
    val units = if (value <= 0 || maximum <= 0) 2.0 else 2.0 + value / maximum * 15.0
    return units.toFloat().dp
}
