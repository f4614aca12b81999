/*
 * Renders one 24dp-wide column of a daily sales table for a lazy list, for the day at the given
 * index. The column stacks a day-number cell, an optional total row and one row per shown store,
 * each shaded by heat against the shared minimum and maximum. When the markers list this day, a
 * 12dp bar is laid over the column's left half. All data comes from the constructor, so each call
 * only reads state and picks the day by index.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal class NoSalesDailySalesTableItem(
    private val items: List<ReportSaleDay>,
    private val totalsByDay: Map<String, List<Double>>,
    private val markers: ReportSalesMarkers?,
    private val dark: Boolean,
    private val background: Long,
    private val border: Long,
    private val text: Long,
    private val archived: Boolean,
    private val showsTotal: Boolean,
    private val totalLabel: String,
    private val averages: Map<String, Double>,
    private val ink: Long,
    private val shownStores: List<String>,
    private val salesByStore: Map<String, Map<String, Double>>,
    private val selectedStore: String,
    private val archiveOrigin: Boolean,
    private val pinColor: Long,
    private val minimum: Double,
    private val maximum: Double,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indexes directly, so the index must lie within items.
        val day = items[index]
        // Null when the day has no totals entry; an empty list sums to 0.0.
        val dayTotal = totalsByDay[day.key]?.sum()
        // Markers are only drawn on days listed in their dates.
        val dayMarkers = markers?.takeIf { it.dates.contains(day.key) }
        Box(Modifier.width(24.dp), contentAlignment = Alignment.TopStart) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The key's last two characters parsed as a number, so "07" becomes "7";
                // non-digits there throw.
                val label = day.key.takeLast(2).toInt().toString()
                // Weekday colour when salesDayColor gives one, otherwise the plain background.
                val bg = salesDayColor(day.weekday, dark)?.value?.toLong() ?: background
                SalesCell(label, 24.dp, bg, border, text, archived = archived)
                // For a key whose characters 5–6 are "03" and last two "07", the spoken day is
                // "07.03".
                val accessibilityLabel = stringResource(
                    R.string.catalog_table_sales_day,
                    day.key.takeLast(2) + "." + day.key.substring(5, 7)
                )
                // The total row is shaded by the day's average, not by the total it shows.
                if (showsTotal) {
                    ReportSaleValue(
                        dayTotal,
                        accessibilityLabel,
                        totalLabel,
                        heat(background, minimum, maximum, dark, averages[day.key]),
                        border,
                        ink,
                        archived,
                        true
                    )
                }
                // Only the selected store is inked with pinColor, and only outside archive origin;
                // the final flag is false only for the last store.
                shownStores.forEach { store ->
                    val value = salesByStore[store]?.get(day.key)
                    ReportSaleValue(
                        value,
                        accessibilityLabel,
                        store,
                        heat(background, minimum, maximum, dark, value),
                        border,
                        if (store == selectedStore && !archiveOrigin) pinColor else text,
                        archived,
                        store != shownStores.last()
                    )
                }
            }
            if (dayMarkers != null) {
                Box(Modifier.matchParentSize(), contentAlignment = Alignment.TopStart) {
                    // Compares keys as strings; earlier days get a 39dp bar, the selected day and
                    // later ones the full column height.
                    val beforeSelected = day.key < dayMarkers.selectedDay
                    val dayOfMonth = day.key.takeLast(2).toInt()
                    val month = day.key.substring(5, 7).toInt()
                    // Semantics and the click handler are attached only when the markers supply an
                    // open callback; otherwise the bar is drawn but not tappable.
                    Box(
                        Modifier
                            .align(AbsoluteAlignment.TopLeft)
                            .width(12.dp)
                            .then(if (beforeSelected) Modifier.height(39.dp) else Modifier.fillMaxHeight())
                            .then(
                                dayMarkers.open?.let { open ->
                                    Modifier
                                        .semantics(mergeDescendants = false) {
                                            // Describes the tap target with day, month and the
                                            // selected store.
                                            dayTapSemantics(dayOfMonth, month, selectedStore)
                                        }
                                        .clickable(role = Role.Button, onClick = { open(day) })
                                } ?: Modifier
                            )
                            .drawWithContent { dayBarDrawing(beforeSelected) }
                    )
                }
            }
        }
    }
}
