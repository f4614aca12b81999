/*
 * Rereads daily sales for the search screen's catalog cards. It then rebuilds the linked subgroup
 * chain with refreshed rows and returns both as a pair.
 */
package com.bravilia.aa.nativeapp

internal suspend fun SessionViewModel.refreshCatalogCardSalesJob(
    home: Session,
    access: CatalogSearchAccess,
    screen: SessionScreen.Search,
    linkedSubgroup: CatalogSubgroup?,
): Pair<Map<String, CatalogDailySales>, CatalogSubgroup?> {
    val updated = noSalesDailySales.readSearchCards(
        home,
        access,
        screen.catalogCards,
    )
    var updatedLink: CatalogSubgroup? = null
    // Rebuild the chain from the outermost parent down to the linked subgroup.
    generateSequence(linkedSubgroup, CatalogSubgroup::parent).toList().asReversed().forEach { subgroup ->
        val items = catalogSubgroupRowsWithSales(
            home,
            access,
            subgroup.items,
        )
        // For a chain A→B→C with C linked, A is rebuilt first with a null parent, then B over the
        // new A, then C over the new B. A null linkedSubgroup returns null.
        updatedLink = subgroup.copy(loading = false, items = items, parent = updatedLink)
    }
    return updated to updatedLink
}
