/*
 * Draws one lazy-list row as an overview card for a no-sales archive store and routes its filter
 * and open actions to the session model.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class NoSalesStoreItem(
    private val items: List<Any>,
    private val palette: TaskPalette,
    private val model: SessionViewModel,
    private val screen: SessionScreen.NoSalesHistory,
    private val impacts: Map<String, ArchiveStoreSalesImpact>,
    private val date: ReportHistoryDate,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // Throws ClassCastException unless every item in items is a NoSalesArchiveStore.
        val store = items[index] as NoSalesArchiveStore
        ReportStoreOverviewCard(
            title = store.title,
            stats = store.stats,
            dark = palette.dark,
            enabled = true,
            onFilter = remember(model, store) { SelectStoreFilter(store, model) },
            ownStore = store.code == screen.analytics.home.session.profile.storeCode,
            onOpen = remember(model, store) { SelectStore(model, store) },
            salesImpact = impacts[store.code],
            archiveDate = date.label.take(5),
        )
    }
}
