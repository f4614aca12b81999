/*
 * Holds the board, session, colors, view model and offline flag once, so that Content can draw a
 * card for each list index by pairing the dish at that index with the day overview's histories.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Renders the dish card for one entry of the lazy dish list.
private class CulinaryDishItemContent(
    private val items: List<CulinaryDish>,
    private val board: CulinaryDishBoard,
    private val dayView: CulinaryDishOverview,
    private val session: Session,
    private val offline: Boolean,
    private val colors: KitchenColors,
    private val model: SessionViewModel
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // The index is not checked, so an index outside items throws; the list's item count must
        // equal items.size.
        val dish = items[index]
        com.bravilia.aa.nativeapp.DishBoardCard(
            board,
            dish,
            dayView.histories,
            session,
            offline,
            colors,
            model
        )
    }
}
