/*
 * Reuses the screen's archived speed once a store is chosen; otherwise prepares timing.
 */
package com.bravilia.aa.nativeapp

internal suspend fun SessionViewModel.noSalesTiming(
    active: SessionScreen.NoSales,
    session: Session,
): Map<String, List<NoSalesArchivedDay>> = if (active.store != null) {
    active.archivedSpeed
} else {
    prepareNoSalesTiming(session)
}
