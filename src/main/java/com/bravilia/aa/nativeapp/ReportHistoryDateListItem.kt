/*
 * Renders one lazy-list row per index: it looks up the date, then shows HistoryDateCard with
 * countLabel(date.count) and palette, plus a trailing lambda that calls open(date).
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ReportHistoryDateListItem(
    private val items: List<ReportHistoryDate>,
    private val countLabel: @Composable (Int) -> String,
    private val palette: TaskPalette,
    private val open: (ReportHistoryDate) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // An index outside items throws IndexOutOfBoundsException.
        val date = items[index]
        HistoryDateCard(
            date,
            countLabel(date.count),
            palette
        ) { open(date) }
    }
}
