package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class PickingItemRow(
    private val items: List<PickingItem>,
    private val snapshot: PickingSnapshot,
    private val model: SessionViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        PickingCard(
            item,
            snapshot,
            { model.setCollected(item.id, it) },
        )
    }
}
