package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.collections.emptyList

private class StoreOverviewItem(
    private val items: List<StoreSnapshot>,
    private val statistics: Map<String, ReportStoreStats>,
    private val session: Session,
    private val dark: Boolean,
    private val model: SessionViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val store = items[index]
        ReportStoreOverviewCard(
            title = store.title,
            stats = statistics[store.code] ?: ReportStoreStats(emptyList()),
            dark = dark,
            compact = true,
            onFilter = StoreFilterAction(model, store),
            modifier = Modifier.padding(bottom = 10.dp),
            isSelected = store.code == session.profile.storeCode,
            onSelect = SelectStoreAction(model, store)
        )
    }
}
