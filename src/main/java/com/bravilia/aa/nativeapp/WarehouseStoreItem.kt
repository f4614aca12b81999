package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class WarehouseStoreItem(
    private val items: List<PickingStore>,
    private val rows: List<PickingItem>,
    private val palette: TaskPalette,
    private val model: SessionViewModel,
    private val snapshot: PickingSnapshot,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val store = items[i]
        // Each call scans every row for this store's code, so rendering all stores costs rows
        // times stores.
        val storeRows = rows.filter { it.store == store.code }
        WarehouseStoreCard(
            store = store,
            total = storeRows.size,
            remaining = storeRows.count { !snapshot.collected(it) },
            palette = palette,
            onOpen = { model.selectWarehouseStore(store.code) },
        )
    }
}
