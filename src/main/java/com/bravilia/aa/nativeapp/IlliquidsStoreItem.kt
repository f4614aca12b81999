/*
 * Draws one store row of a lazy list in the illiquids history screen: it takes the store at the
 * given index, replaces its stats' photo counts with the store's own, and hands them to an
 * overview card whose callbacks select that store in the view model.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class IlliquidsStoreItem(
    private val items: List<Any?>,
    private val stats: Map<String, ReportStoreStats>,
    private val palette: TaskPalette,
    private val screen: SessionScreen.IlliquidsHistory,
    private val impacts: Map<String, ArchiveStoreSalesImpact>,
    private val date: ReportHistoryDate,
    private val model: SessionViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every item reaching this builder must be an IlliquidsHistoryStore, otherwise the cast
        // throws.
        val store = items[index] as IlliquidsHistoryStore
        // A store missing from stats still gets a card, with empty stats.
        val storeStats = stats[store.code] ?: ReportStoreStats(emptyList())
        val filterCounts = storeStats.copy(
            withPhoto = store.withPhoto,
            withoutPhoto = store.withoutPhoto,
        )
        ReportStoreOverviewCard(
            title = store.title,
            stats = filterCounts,
            dark = palette.dark,
            enabled = true,
            onFilter = remember(model, store) {
                // Remembered per model and store, so recomposition reuses one callback.
                SelectStoreFilterAction(model, store)
            },
            ownStore = store.code == screen.analytics.home.session.profile.storeCode,
            // Called in place: as a plain function value its composable invoke is not found.
            storeDetails = {
                StoreStatsLabel(
                    stats = storeStats,
                    palette = palette,
                )()
            },
            salesImpact = impacts[store.code],
            archiveDate = date.label.take(5),
            onOpen = remember(model, store) {
                SelectStoreAction(model, store)
            },
        )
    }
}
