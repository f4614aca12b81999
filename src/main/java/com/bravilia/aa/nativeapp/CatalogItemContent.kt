/*
 * Renders one lazy-list row: it casts the item at the index, then passes its row, the metrics
 * computed for the store and a remembered click callback to NoSalesReportCard.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class CatalogItemContent(
    private val items: List<Any?>,
    private val store: String,
    private val openProduct: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException for any other element type, so every item in the list
        // must be an InstructionPracticePosition.
        val position = items[index] as InstructionPracticePosition
        NoSalesReportCard(
            position.row,
            practiceMetrics(position, store),
            true,
            null,
            false,
            culinaryDay(),
            false,
            remember(openProduct, position) { { openProduct(position.row.id) } },
            null,
        )
    }
}
