/*
 * Draws the stock product card for one list position. It reads the item's history state from the
 * screen snapshot, takes the session store code, the store code and the palette, and disables the
 * card while the screen is loading. Taps go to the view model.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class StockItemsProductContent(
    private val items: List<StockActualizationItem>,
    private val screen: SessionScreen.StockActualization,
    private val store: StoreSnapshot,
    private val dark: Boolean,
    private val model: SessionViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        val snapshot = screen.snapshot
        val cards = snapshot?.cards
        // History state is null when there is no snapshot or no cards map; otherwise it comes from
        // the lookup by product id.
        val historyState = if (snapshot != null && cards != null) cards[item.product.id] else null
        val sessionCode = screen.analytics.home.session.profile.storeCode
        val tone = store.code
        val palette = TaskPalette(dark)
        val enabled = !screen.loading
        // Remembered per model and item, so each recomposition reuses the same click lambda.
        val function = remember(model, item) { { model.showStockProduct(item) } }
        StockProductCard(item, historyState, sessionCode, tone, palette, enabled, function)
    }
}
