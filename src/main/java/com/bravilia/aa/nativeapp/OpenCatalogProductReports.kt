/*
 * Loads a catalog product's reports and adds that product's sales and history to them. If the
 * chosen store has no reports and the store is not restricted, it reloads from all stores. Each
 * step writes through updateCatalogProductReports and stops when that returns false. The last
 * write is the exception: it patches the copy held in returnTo instead.
 */
package com.bravilia.aa.nativeapp

internal suspend fun openCatalogProductReports(
    model: SessionViewModel,
    reports: CatalogProductReports,
    search: SessionScreen.Search,
    product: CatalogProduct,
) {
    var activeReports = model.loadCatalogProductReports(reports.id, reports.store)
    // Nothing for the chosen store: fall back to reports from all stores.
    if (
        activeReports?.isEmpty() == true &&
        reports.store != null &&
        search.catalogAccess.restrictedStore == null
    ) {
        val storeReports = reports.store
        // Keeps the chosen store as fallbackFrom before clearing it, and stops without reloading
        // if the update fails.
        if (!model.updateCatalogProductReports(reports.id) {
                it.copy(store = null, fallbackFrom = storeReports)
            }
        ) return
        activeReports = model.loadCatalogProductReports(reports.id, null)
    }
    // Loading ends even when reports are null, but null or empty reports stop before any history
    // is loaded.
    if (!model.updateCatalogProductReports(reports.id) { it.copy(loading = false, entries = activeReports) }) return
    val reportRows = activeReports ?: return
    if (reportRows.isEmpty()) return

    val session = search.home.session
    val productIds = listOf(product.id)
    // One query covers every store that appears in the rows, with each store listed once.
    val storeIds = reportRows.map { it.store }.distinct()
    val sales = model.loadArchiveHistorySales(
        session,
        storeIds,
        reportSaleDays().last().key,
        productIds,
        refresh = true,
    )
    val products = model.loadArchiveHistoryProducts(
        session,
        productIds,
        refresh = !search.home.offline,
        storeIds = storeIds,
    )
    val historyProduct = products[product.id]
    if (!model.updateCatalogProductReports(reports.id) {
            it.copy(catalogCard = historyProduct, salesByStore = sales)
        }
    ) {
        // The reports screen was left meanwhile: update the copy kept on the return screen.
        val current = model.mutableScreen.value as? SessionScreen.Search ?: return
        val currentReports = current.returnTo as? SessionScreen.Search ?: return
        val active = currentReports.productReports ?: return
        if (active.id != reports.id) return
        // Skips the patch if the session changed, which is compared by identity, or if catalog
        // access is now denied.
        if (current.home.session !== session || current.catalogAccess.denied) return
        model.mutableScreen.value = current.copy(
            returnTo = currentReports.copy(
                productReports = active.copy(catalogCard = historyProduct, salesByStore = sales),
            ),
        )
    }
}
