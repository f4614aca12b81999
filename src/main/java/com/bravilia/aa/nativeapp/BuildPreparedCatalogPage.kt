package com.bravilia.aa.nativeapp

// Only builds a page when both the catalog and stock snapshots are synchronized and share a generation.
internal suspend fun SessionViewModel.buildPreparedCatalogPage(
    session: Session,
    home: SessionScreen.Home,
    sort: CatalogSort
): SessionViewModel.PreparedCatalogPage? {
    // A missing snapshot stamp or a non-positive synchronizedAt means no page is prepared.
    val stamp = catalog.snapshotStamp(session) ?: return null
    if (stamp.synchronizedAt <= 0) return null
    val stockAccess = stock.catalogAccessStamp(session) ?: return null
    // Snapshots from different generations are never combined into a page.
    if (stockAccess.synchronizedAt <= 0 || stockAccess.generation != stamp.generation) return null
    val search = SessionScreen.Search(home, sort = sort)
    // Only the first page, at offset 0, is read.
    val (searchAccess, results) = readCatalogPage(search, 0)
    return SessionViewModel.PreparedCatalogPage(
        session,
        sort,
        stamp,
        stockAccess,
        searchAccess,
        results
    )
}
