/*
 * Turns an item-based span function into one that takes an index, fetches that item from the given
 * list and passes it on with the same grid scope.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class GridItemsSpanAt( private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan, private val items: List<Any>, ) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        gridScope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(gridScope, items[index])
}
