/*
 * Draws the store card for one list position. The card is marked selected when its code matches
 * the session profile's store code and is disabled while the screen is loading. Taps select that
 * store through the view model.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

class StockStoresContent(
    private val items: List<StockActualizationStore>,
    private val screen: SessionScreen.StockActualization,
    private val tile: Color,
    private val ink: Color,
    private val secondary: Color,
    private val dark: Boolean,
    private val model: SessionViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val store = items[index]
        val selected = store.store.code == screen.analytics.home.session.profile.storeCode
        val enabled = !screen.loading
        // Remembered per model and store, so each recomposition reuses one lambda.
        val function = remember(model, store) { { model.selectStockStore(store.store.code) } }
        StockStoreCard(store, selected, tile, ink, secondary, dark, enabled, function)
    }
}
