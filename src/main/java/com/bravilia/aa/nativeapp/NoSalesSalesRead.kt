package com.bravilia.aa.nativeapp

// Sales are refreshed unless they are already prepared for the current catalog generation;
// the generation is only looked up when sales are allowed and no refresh is forced.
internal suspend fun SessionViewModel.readNoSalesSales(
    allowStoreRefresh: Boolean,
    forceSales: Boolean,
    refreshRows: Boolean,
    salesAllowed: Boolean,
    session: Session,
    store: String,
    otherStores: List<String>,
    displayProducts: Map<String, NoSalesProduct>?,
): NoSalesDailySales? {
    // Without store refresh, sales are read as already stored.
    if (allowStoreRefresh) {
        val generation = if (forceSales || refreshRows || !salesAllowed) {
            null
        } else {
            catalog.snapshotStamp(session)?.generation
        }
        // A null generation (forced, row refresh, sales disallowed, no stamp) always refreshes.
        if (!(generation != null && noSalesDailySales.hasPreparedSales(session, store, generation))) {
            noSalesDailySales.refresh(session, store, salesAllowed, forceSales)
        }
    }
    // Refresh still runs when sales are disallowed, but nothing is read.
    if (allowStoreRefresh && !salesAllowed) return null
    return noSalesDailySales.read(
        session,
        store,
        otherStores,
        displayProducts?.keys,
    )
}
