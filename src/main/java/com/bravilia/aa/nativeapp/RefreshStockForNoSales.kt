/*
 * Refreshes stock for the session with the flag set to true and returns the sync result.
 */
package com.bravilia.aa.nativeapp

internal suspend fun SessionViewModel.refreshStockForNoSales(session: Session): CatalogSyncResult =
    stock.refresh(session, true)
