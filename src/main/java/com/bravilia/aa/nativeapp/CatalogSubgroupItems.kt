/*
 * Reads the subgroup's rows for the search's store and passes them, with the session's catalog
 * search access, to catalogSubgroupRowsWithSales to build the items.
 */
package com.bravilia.aa.nativeapp

internal suspend fun SessionViewModel.catalogSubgroupItems(
    session: Session,
    route: CatalogSubgroup,
    search: SessionScreen.Search,
): List<CatalogSubgroupItem> {
    val rows = stock.catalogSubgroup(session, route, search.catalogStore)
    return catalogSubgroupRowsWithSales(
        session,
        stock.catalogSearchAccess(session),
        rows,
    )
}
