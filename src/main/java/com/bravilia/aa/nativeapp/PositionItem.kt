/*
 * Draws the card for one illiquid position in a lazy list. The index picks the position, and the
 * card gets the store name, collected state, that store's sales and two open callbacks, all of
 * which reach the session model.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PositionItem(
    private val items: List<IlliquidsPosition>,
    private val screen: SessionScreen.Illiquids,
    private val overview: IlliquidsOverview?,
    private val dark: Boolean,
    private val model: SessionViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val scanner = screen.picking
        IlliquidsPositionCard(
            item = item,
            storeName = if (screen.acrossSelection) overview?.stores?.firstOrNull { it.code == item.store }?.title ?: item.store else null,
            ownStore = screen.analytics.home.session.profile.storeCode,
            collected = scanner?.isCollected(item) == true,
            dark = dark,
            enabled = true,
            sales = overview?.sales?.get(item.store),
            open = ShowIlliquidAction(model, item),
            openDetails = ShowIlliquidDetailAction(model, item)
        )
    }
}
