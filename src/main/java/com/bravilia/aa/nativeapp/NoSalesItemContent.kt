package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

/** Rows of the paged Нет продаж list, one per pair of wire rows. */
internal fun LazyListScope.noSalesItemContent(
    items: List<Pair<NoSalesWireRow, NoSalesWireRow>>,
    screen: SessionScreen.NoSales,
    today: String?,
    model: SessionViewModel,
    listState: LazyListState,
) {
    // today is only read when items is non-empty; it must then be non-null, or the !! throws.
    items(items) { (outlet, current) ->
        NoSalesPositionRow(screen, outlet, current, today!!, model, listState)
    }
}
