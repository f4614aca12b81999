/*
 * Renders the archive entry at a grid index as a photo tile, keyed by the entry itself, so Compose
 * ties each tile's state to its entry rather than its position.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember

internal class ArchiveHistoryPhotoGridItem(
    private val items: List<NoSalesArchivePosition>,
    private val palette: TaskPalette,
    private val model: SessionViewModel,
    private val open: (NoSalesArchivePosition, State<ArchiveHistoryThumbnail>) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val entry = items[index]
        key(entry) {
            ArchiveHistoryPhotoTile(
                entry,
                palette,
                model,
                remember(open, entry) { { state: State<ArchiveHistoryThumbnail> -> open(entry, state) } },
            )
        }
    }
}
