/*
 * Renders one photo tile in a lazy grid and decides on each tap whether to open the single photo
 * or its whole store group.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

private class CatalogPhotoGridItem( private val items: List<CatalogProductPhoto>, private val stores: Map<String, List<CatalogProductPhoto>>, private val gallery: CatalogProductGallery, private val model: SessionViewModel, private val palette: TaskPalette, private val album: List<CatalogProductPhoto>?, ) {
    @Composable
    fun Item(
        itemScope: LazyGridItemScope,
        index: Int,
    ) {
        val photo = items[index]
        // A store missing from the map counts as 0, so its photo behaves like a single photo.
        val count = stores[photo.store].orEmpty().size
        // While an album is open (album non-null), the count is hidden and becomes null.
        val displayCount = count.takeIf { album == null }
        CatalogGalleryTile(
            gallery = gallery,
            photo = photo,
            countInGroup = displayCount,
            palette = palette,
            model = model,
            onOpen = gallery.takeIf { !it.loading }?.let { loadedGallery ->
                { model.openCatalogPhotoSource(loadedGallery.id, photo) }
            },
            onOpenGroup = {
                if (displayCount == null || displayCount <= 1) {
                    model.selectCatalogGalleryPhoto(gallery.id, photo)
                } else {
                    model.selectCatalogGalleryAlbum(gallery.id, photo.store)
                }
            },
        )
    }
}
