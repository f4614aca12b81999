/*
 * Draws a compact stock chart with one column per store: a stock-quantity bar above the store name
 * and a stock-days bar below it. TaskProductStockChart orders the readings, finds the shared
 * maxima and a common cell width, then hands each reading to TaskProductStore. TaskProductStore
 * builds the bars through TaskStockBar, whose heights come from taskStockHeight, and gives each
 * column one accessibility label. Each bar is scaled against the largest value among the readings
 * shown, so heights compare stores within one chart only.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Colour for an exactly zero stock label and for days bars above one day.
 */
private val stockGray = Color(0xFF8E8E93)

/**
 * Colour for a negative stock label and for days bars at or below one day.
 */
private val stockRed = Color(0xFFFF3B30)

@Composable
fun TaskProductStockChart(
    readings: List<IlliquidsStoreStock>,
    ownStore: String,
    taskStore: String,
    dark: Boolean,
) {
    // Returning on an empty list keeps maxOf from throwing and the width division below from
    // dividing by zero.
    if (readings.isEmpty()) return
    // Own store sorts first, task store second, then the rest alphabetically by name; if both
    // parameters name the same store, the ownStore branch matches first.
    val orderedReadings = remember(readings, ownStore, taskStore) {
        readings.sortedWith(
            compareBy<IlliquidsStoreStock> {
                when (it.store) {
                    ownStore -> 0
                    taskStore -> 1
                    else -> 2
                }
            }.thenBy { it.store }
        )
    }
    val daysThreshold = stockDaysThreshold()
    // Missing stock counts as 0, and the floor of 0 keeps all-negative readings from giving a
    // negative maximum.
    val maxStock = orderedReadings.maxOf { it.stock ?: 0.0 }.coerceAtLeast(0.0)
    // Capping at the threshold matches daysHeightValue, so any store at or beyond the threshold
    // gets a full-height days bar.
    val maxDays = orderedReadings.maxOf { it.stockDays ?: 0.0 }.coerceIn(0.0, daysThreshold.toDouble())
    val shape = RoundedCornerShape(14.dp)
    val shadowColor = Color.Black.copy(alpha = if (dark) 0.30f else 0.06f)
    val containsOwnStore = orderedReadings.any { it.store == ownStore || it.store == taskStore }
    // Being 3dp taller when a highlighted cell is present gives the bordered cells their extra
    // room.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (containsOwnStore) 85.dp else 82.dp)
            .dropShadow(
                shape = shape,
                shadow = Shadow(
                    radius = 12.dp,
                    color = shadowColor,
                    offset = DpOffset(x = 0.dp, y = 4.dp),
                    spread = 0.dp,
                ),
            )
            .background(if (dark) Color(0xFF1C1C1E) else Color.White, shape)
            .padding(horizontal = 8.dp, vertical = 6.dp),
    ) {
        // Uses the same test as containsOwnStore, so it is 0, 1 or 2 for distinct store names.
        val highlightedStores = orderedReadings.count { it.store == ownStore || it.store == taskStore }
        // Width left after the 3dp gaps and a 5dp reserve per highlighted cell, split evenly; with
        // 300dp, 10 readings and 2 highlighted: (300 − 27 − 10) / 10 = 26.3dp.
        val storeWidth = (
            (maxWidth - (3.dp * (orderedReadings.size - 1))) -
                (5.dp * highlightedStores)
        ) / orderedReadings.size
        // Clamping keeps cells readable; when many stores push the width below 14dp the row
        // overflows and the horizontal scroll takes over.
        val cellWidth = storeWidth.coerceIn(14.dp, 28.dp)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            orderedReadings.forEach { reading ->
                key(reading.store) {
                    TaskProductStore(
                        stock = reading,
                        width = cellWidth,
                        maxStock = maxStock,
                        maxDays = maxDays,
                        dayLimit = daysThreshold,
                        highlight = when (reading.store) {
                            // Own store uses a green border, with a brighter shade in dark mode.
                            ownStore -> if (dark) Color(0xFF30D158) else Color(0xFF34C759)
                            taskStore -> Color(0xFF8B5CF6)
                            else -> null
                        },
                        dark = dark,
                    )
                }
            }
        }
    }
}

@Composable
private fun TaskProductStore(
    stock: IlliquidsStoreStock,
    width: Dp,
    maxStock: Double,
    maxDays: Double,
    dayLimit: Int,
    highlight: Color?,
    dark: Boolean,
) {
    // Missing days are treated as 0, so such a store gets the minimum red days bar.
    val stockDays = stock.stockDays ?: 0.0
    val daysHeightValue = stockDays.coerceIn(0.0, dayLimit.toDouble())
    // Counts whole threshold periods, e.g. with a limit of 30 and 95 days the bar shows 3; at or
    // below the limit no number is drawn.
    val dayPeriods = if (stockDays > dayLimit) (stockDays / dayLimit).toInt() else null
    val noData = stringResource(R.string.illiquids_stock_no_data)
    // Each unknown field is read out as the no-data text instead of being left out, and the period
    // count is appended on a new line only when present.
    val accessibilityLabel = stringResource(
        R.string.illiquids_stock_chart_label,
        stock.store,
        stock.status ?: noData,
        stock.stock?.let(::stockQuantity) ?: noData,
        stock.stockDays?.let { days -> stringResource(R.string.illiquids_stock_days_value, stockQuantity(days)) }
            ?: noData,
    ) + dayPeriods?.let {
        "\n${stringResource(R.string.illiquids_stock_periods, dayLimit, it)}"
    }.orEmpty()
    // The border and 1dp padding are applied before width, so a highlighted cell is slightly wider
    // than the given width.
    val baseCellModifier = Modifier
        .let { modifier ->
            highlight?.let { color ->
                modifier
                    .border(1.5.dp, color, RoundedCornerShape(4.dp))
                    .padding(1.dp)
            } ?: modifier
        }
        .width(width)
        .semantics(mergeDescendants = false) { contentDescription = accessibilityLabel }

    Column(
        modifier = baseCellModifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .height(27.dp)
                .fillMaxWidth(),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // Missing or non-positive stock gives the 3dp minimum bar; its colour comes from the
            // status, with a neutral grey passed for dark or light mode.
            TaskStockBar(
                height = taskStockHeight(stock.stock ?: 0.0, maxStock),
                color = stockStatusColor(
                    stock.status,
                    Color(if (dark) 0xFF2C2C2E else 0xFFE5E5EA),
                ),
            )
            // A zero or negative quantity is also written as "0", red when negative, because the
            // minimum bar alone cannot show it.
            if (stock.stock != null && stock.stock <= 0.0) {
                Text(
                    text = "0",
                    modifier = Modifier.padding(bottom = 1.dp),
                    color = if (stock.stock < 0.0) stockRed else stockGray,
                    fontSize = if (width <= 16.dp) 12.sp else 14.sp,
                    lineHeight = 14.sp,
                    fontFamily = storefrontFont,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Box(
            modifier = Modifier
                .height(14.dp)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // Step-based auto sizing shrinks long store names in 0.25sp steps down to 3sp so they
            // fit on one line inside the cell.
            BasicText(
                text = stock.store,
                modifier = Modifier.fillMaxWidth(),
                softWrap = false,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 3.sp,
                    maxFontSize = 11.sp,
                    stepSize = 0.25.sp,
                ),
                style = TextStyle(
                    color = if (dark) Color.White else Color(0xFF1C1C1E),
                    fontFamily = storefrontFont,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.sp,
                    textAlign = TextAlign.Center,
                ),
            )
        }
        Box(
            modifier = Modifier
                .height(27.dp)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Anchored to the top so the days bar grows downward, mirroring the stock bar that
            // grows up from the bottom.
            TaskStockBar(
                height = taskStockHeight(daysHeightValue, maxDays),
                color = if (stockDays <= 1.0) stockRed else stockGray,
                periods = dayPeriods,
                width = width,
            )
        }
    }
}

@Composable
private fun TaskStockBar(
    height: Dp,
    color: Color,
    periods: Int? = null,
    width: Dp = 28.dp,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .background(color, RoundedCornerShape(3.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The number of full periods is drawn inside the bar only for stores above the days
        // threshold.
        if (periods != null) {
            Text(
                text = periods.toString(),
                color = Color.White,
                fontSize = when {
                    // Narrow cells always get the smallest size; wider cells shrink the text as
                    // the count gains digits.
                    width <= 16.dp -> 6.sp
                    periods > 99 -> 8.sp
                    periods > 9 -> 10.sp
                    else -> 13.sp
                },
                lineHeight = 13.sp,
                fontFamily = storefrontFont,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

/**
 * Maps a value to 3–27dp: 3dp plus its share of 37dp, so half the maximum gives 21.5dp, and values
 * from about 65% of the maximum upward hit the 27dp cap.
 */
private fun taskStockHeight(value: Double, maximum: Double): Dp =
    if (value <= 0.0 || maximum <= 0.0) {
        // Non-positive values or maxima still get a visible 3dp stub and never divide by zero.
        3.dp
    } else {
        (3.0 + value / maximum * 37.0).coerceAtMost(27.0).dp
    }
