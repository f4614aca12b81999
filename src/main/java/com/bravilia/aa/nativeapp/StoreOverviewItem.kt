/*
 * Draws one store's overview card in a lazy list, taking its statistics by store code. Filter and
 * open callbacks are wired to the session model.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.collections.emptyList

internal class StoreOverviewItem(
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
            enabled = true,
            onFilter = StoreFilterAction(model, store),
            modifier = Modifier.padding(bottom = 10.dp),
            ownStore = store.code == session.profile.storeCode,
            onOpen = SelectStoreAction(model, store)
        )
    }
    /**
     * Selects the store with no filter argument, while StoreFilterAction passes the chosen filter.
     */
    private class SelectStoreAction(
        private val model: SessionViewModel,
        private val store: StoreSnapshot
    ) : () -> Unit {
        override fun invoke() {
            model.selectIlliquidsStore(store.code)
        }
    }
}
