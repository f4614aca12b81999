/*
 * Computes no-sales dashboard progress as checked rows over open rows across the visible stores.
 * It may first prepare data on an online refresh, then filters rows by store visibility. One Room
 * transaction then combines cached product ids, product lists and drafts for each store, and the
 * total is recorded under the no-sales key.
 */
package com.bravilia.aa.nativeapp

import androidx.room.RoomDatabase
import androidx.room.withTransaction
import kotlinx.coroutines.CoroutineScope

private class SessionViewModelAnalyticsNoSalesProgress(
    private val home: SessionScreen.Home,
    private val refresh: Boolean,
    private val viewModel: SessionViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope): DashboardProgress {
        val session = home.session
        if (session.profile.isPlatformRoot) return DashboardProgress()
        if (refresh && !home.offline && !viewModel.hasPreparedNoSales(session)) {
            viewModel.prepareNoSales(session)
        }
        val visibleRows = viewModel.noSales.read(session)
            .filter { session.profile.canViewOtherStoresNoSales || it.storeCode == session.profile.storeCode }
        if (viewModel.noSalesDrafts.isReadRevoked(session)) return viewModel.rememberDashboardProgress(
            session,
            "no-sales",
            DashboardProgress()
        )
        // An empty row list counts as zero progress only once no-sales data is ready for this
        // session and today. Until then, cached counts are returned.
        if (visibleRows.isEmpty() && viewModel.readyNoSales != (session to culinaryDay())) {
            return viewModel.cachedAnalyticsCounts(session).noSales
        }
        val progress = (viewModel.database as RoomDatabase).withTransaction {
            val rowsByStore = visibleRows.groupBy { it.storeCode }
            // Without cross-store rights, the filtered rows already belong to the profile's own
            // store. Otherwise, directory stores are intersected with stores that have rows, so
            // getValue below cannot miss.
            val scannedStores = if (!session.profile.canViewOtherStoresNoSales) rowsByStore.keys else {
                viewModel.noSalesOverviewDirectory(session, visibleRows.isNotEmpty()).map { it.code }.toSet().intersect(rowsByStore.keys)
            }
            val cachedProducts = viewModel.stock.cachedNoSalesProductIds(
                session,
                scannedStores,
                visibleRows.map { it.productId },
            )
            val draftsByStore = viewModel.noSalesDrafts.draftsForStores(session, scannedStores)
            // (checked rows, open rows) summed over all scanned stores
            val counts = scannedStores.fold(0 to 0) { totals, storeCode ->
                val cachedProductIds = cachedProducts[storeCode]
                // Cached product ids take precedence, and the stored product list is the fallback.
                val productIds = cachedProductIds ?: viewModel.noSalesProducts.read(session, storeCode)?.keys
                val openRows = NoSalesReport(rowsByStore.getValue(storeCode), null)
                    .currentRows(storeCode, productIds)
                val checked = openRows.count { row ->
                    val displayedRow = draftsByStore[row.id]?.preview(row, session.profile) ?: row
                    !displayedRow.checkedAt.isNullOrBlank() && !displayedRow.hasPendingOverviewRequest
                }
                // For example, store A with 2 of 4 and store B with 1 of 3 sum to (3, 7).
                totals.first + checked to totals.second + openRows.size
            }
            DashboardProgress(counts.first, counts.second)
        }
        return viewModel.rememberDashboardProgress(session, "no-sales", progress)
    }
}
