package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

/**
 * Runs [NoSalesReport.productsAwaitingOtherStores] over [rows] for [store],
 * given the active position pairs and the draft ids already checked.
 */
internal suspend fun SessionViewModel.noSalesAwaitingOtherStores(
    rows: List<NoSalesWireRow>,
    store: String,
    activePairs: Set<NoSalesPositionId>,
    checkedDraftIds: Set<String>,
): Set<String> = io {
    // A new report is built from rows on every call, so nothing carries over between calls.
    NoSalesReport(rows, null).productsAwaitingOtherStores(store, activePairs, checkedDraftIds)
}
