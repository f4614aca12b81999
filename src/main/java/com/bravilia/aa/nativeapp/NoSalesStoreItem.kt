package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class NoSalesStoreItem(
    private val items: List<Any>,
    private val palette: TaskPalette,
    private val model: SessionViewModel,
    private val screen: SessionScreen.NoSalesHistory,
    private val impacts: Map<String, ArchiveStoreSalesImpact>,
    private val date: ReportHistoryDate,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The cast throws if the entry at index is not a NoSalesArchiveStore.
        val store = items[index] as NoSalesArchiveStore
        ReportStoreOverviewCard(
            title = store.title,
            stats = store.stats,
            palette = palette.dark,
            cameraEnabled = true,
            onCameraClick = remember(model, store) { SelectStoreFilter(store, model) },
            selected = store.code == screen.analytics.home.session.profile.storeCode,
            onOpenClick = remember(model, store) { SelectStore(model, store) },
            historicalImpact = impacts[store.code],
            sourceReportDateLabel = date.label.take(5),
        )
    }
}
