package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Warehouse screen content: header, summary and sync notice, then for a selected store the search
// field and the collected/pending segments, and below them the store list or the filtered item list.
@Composable
fun WarehouseScreen(
    model: SessionViewModel,
    warehouse: SessionScreen.Warehouse,
    items: List<PickingItem>,
    snapshot: PickingSnapshot,
    innerPadding: PaddingValues,
    palette: TaskPalette,
) {
    val storeCode = warehouse.route.storeCode
    val storeItems = items.filter { it.storeCode == storeCode }
    val collectedCount = storeItems.count { snapshot.collected(it) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (palette.dark) Color.Black else Color(0xFFF2F2F7))
            .padding(innerPadding),
        contentAlignment = Alignment.TopCenter
    ) {
        // Width is capped at 900 dp, and the parent's TopCenter alignment centres the column on
        // wide screens.
        Column(
            modifier = Modifier
                .widthIn(max = 900.dp)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            WarehouseHeader(warehouse.refreshing, palette, { model.closeWarehouse() }, { model.closeWarehouse(true) }, { model.refresh() })
            // With no store selected the title is null. A code with no matching store shows the
            // raw code.
            WarehouseSummary(
                title = storeCode?.let { code -> snapshot.stores.firstOrNull { it.code == code }?.title ?: code },
                count = storeItems.size,
                collectedCount = collectedCount,
                palette = palette
            )
            WarehouseSyncNotice(warehouse, palette) { model.syncPending() }

            if (storeCode != null) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 10.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    ReportHeaderSearch(
                        query = warehouse.query,
                        placeholder = stringResource(R.string.picking_query),
                        textColor = palette.ink,
                        mutedColor = palette.muted,
                        fillColor = warehouseControlFill(palette),
                        onQueryChanged = { model.updateWarehouseQuery(it) },
                    )
                }
                // Pending is what remains of the store's items. For example, 10 items with 4
                // collected gives 6 pending and 4 collected.
                WarehouseSegments(warehouse.collected, storeItems.size - collectedCount, collectedCount, palette) { next ->
                    model.selectWarehouseCollectionSegment(next)
                }
            }

            // The weight makes the list take the height left under the header controls.
            PullToRefreshBox(
                isRefreshing = warehouse.refreshing,
                onRefresh = { model.refresh() },
                modifier = Modifier.weight(1f).fillMaxWidth()
            ) {
                if (storeCode == null) {
                    if (snapshot.stores.isEmpty()) {
                        WarehouseEmpty(R.string.picking_no_stores, '\uf8b5', palette)
                    } else {
                        LazyColumn(
                            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Store codes serve as keys, so they must be unique within the list.
                            items(snapshot.stores, key = { it.code }) { store ->
                                WarehouseStoreRow(
                                    store = store,
                                    items = storeItems,
                                    palette = palette,
                                    model = model,
                                    snapshot = snapshot,
                                )
                            }
                        }
                    }
                } else {
                    // An item is listed only when its collected state matches the chosen segment
                    // and its name, article or barcode contains the query, ignoring case.
                    val filtered = storeItems.filter {
                        snapshot.collected(it) == warehouse.collected &&
                            "${it.name} ${it.article} ${it.barcode}".contains(warehouse.query, ignoreCase = true)
                    }
                    // While a refresh runs, an empty result shows the empty list instead of a
                    // message, so the message cannot appear and then vanish once data arrives.
                    if (filtered.isEmpty() && !warehouse.refreshing) {
                        val hasQuery = warehouse.query.isNotEmpty()
                        // Message priority is: an active query, then the collected segment, then a
                        // store with no items, and otherwise every item is already collected.
                        WarehouseEmpty(
                            messageRes = if (hasQuery) R.string.picking_no_results else if (warehouse.collected) R.string.picking_no_done else if (storeItems.isEmpty()) R.string.picking_empty else R.string.picking_all_done,
                            icon = if (hasQuery) '\uf4a5' else '\uf5cb',
                            palette = palette,
                            hintRes = if (hasQuery) R.string.picking_search_empty_hint else R.string.picking_empty_hint
                        )
                    } else {
                        LazyColumn(
                            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // Keys must be unique, because LazyColumn rejects duplicate keys.
                            // Keying by id keeps each row's state when the filter or segment
                            // changes.
                            items(filtered, key = { it.id }) { item ->
                                WarehouseItemRow(
                                    item = item,
                                    snapshot = snapshot,
                                    model = model,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
