/*
 * Renders one lazy-list row from an InstructionPracticePosition and routes its callbacks into
 * shared MutableState. One callback marks the row as checking, and another stores the row id as
 * either the group or the product to show.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ScreenItemContent(
    private val items: List<Any?>,
    private val store: InstructionStore,
    private val checking: MutableState<String?>,
    private val showingGroup: MutableState<String?>,
    private val showingProduct: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be an InstructionPracticePosition, or this cast throws
        // ClassCastException.
        val position = items[index] as InstructionPracticePosition
        NoSalesReportCard(
            position.row,
            practiceMetrics(position, store.code),
            true,
            null,
            false,
            culinaryDay(),
            false,
            remember(checking, position) {
                { checking.value = position.row.id }
            },
            remember(showingGroup, position, showingProduct) { { group: Boolean ->
                if (group) {
                    showingGroup.value = position.row.id
                } else {
                    showingProduct.value = position.row.id
                }
            } },
        )
    }
}
