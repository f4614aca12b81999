/*
 * Delegates to readCatalogPage and returns its access and results pair unchanged.
 */
package com.bravilia.aa.nativeapp

internal suspend fun SessionViewModel.loadCatalogPage(
    search: SessionScreen.Search,
    offset: Int
): Pair<CatalogSearchAccess, CatalogResults> = readCatalogPage(search, offset)
