/*
 * Returns the no-sales catalog sync result paired with archived timing. An already prepared
 * catalog is reported as Current without being prepared again.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Timing is loaded concurrently while the catalog is checked or prepared.
internal suspend fun SessionViewModel.loadNoSalesAndTiming(
    scope: CoroutineScope,
    session: Session,
    active: SessionScreen.NoSales,
): Pair<CatalogSyncResult, Map<String, List<NoSalesArchivedDay>>> {
    val timing = scope.async { noSalesTiming(active, session) }
    val catalog = if (hasPreparedNoSales(session)) {
        CatalogSyncResult.Current
    } else {
        prepareNoSales(session)
    }
    // Awaiting last lets both steps overlap; a timing failure is rethrown here.
    return catalog to timing.await()
}
