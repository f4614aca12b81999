package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Maps a grid index to the span of the archive entry at that index. */
internal class ArchiveHistoryPhotoGridSpan(
    private val span: LazyGridItemSpanScope.(NoSalesArchivePosition) -> GridItemSpan,
    private val items: List<NoSalesArchivePosition>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Runs span with the grid's scope as receiver, so it can read maxLineSpan; an out-of-range
     * index throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        scope.span(items[index])
}
