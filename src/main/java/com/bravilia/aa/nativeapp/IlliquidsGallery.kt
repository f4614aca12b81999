/*
 * Shows a grid of illiquids positions that have photos, optionally limited to one store, plus a
 * viewer for the selected photo. galleryPhotos picks the positions from the screen's snapshot.
 * IlliquidsGalleryScreen lays them out and opens the photo dialog when the gallery's preview pair
 * names a listed position. Each tile loads its own downscaled thumbnail off the main thread.
 * Tapping a tile calls selectIlliquidsGalleryPhoto with the position, and closing the viewer calls
 * it with null.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.IOException
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A null store means all stores: no store filter is applied and the title uses the all-stores
 * text. preview holds the store and article of the open photo, or null when none is open.
 */
data class IlliquidsGallery(
    val store: String?,
    val preview: Pair<String, String>? = null
)

/**
 * Returns an empty list when there is no gallery or no snapshot. Otherwise it keeps, in snapshot
 * order, the positions that are in the gallery's store (any store when that is null) and that are
 * photo-eligible with a photo set.
 */
internal fun SessionScreen.Illiquids.galleryPhotos(): List<IlliquidsPosition> {
    val gallery = gallery ?: return emptyList()
    return snapshot?.positions.orEmpty().filter { position ->
        (gallery.store == null || position.store == gallery.store) &&
            IlliquidsFilter.WithPhoto.matches(position)
    }
}

/**
 * A store's illiquid positions with photo, as a grid of photo tiles; tapping one
 * opens its photo in the report photo viewer.
 */
@Composable
internal fun IlliquidsGalleryScreen(
    screen: SessionScreen.Illiquids,
    insets: PaddingValues,
    dark: Boolean,
    model: SessionViewModel,
) {
    // Throws if the screen is composed without a gallery.
    val gallery = requireNotNull(screen.gallery)
    val positions = screen.snapshot
    // Recomputed only when the snapshot or the store changes, not on every recomposition.
    val photos = remember(positions, gallery.store) { screen.galleryPhotos() }
    val onColor = if (dark) Color(0xFFF2F2F7) else Color.Black
    val background = if (dark) Color.Black else Color(0xFFF2F2F7)
    val title = gallery.store ?: stringResource(R.string.illiquids_all_stores)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
            .padding(insets),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(modifier = Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
            NoSalesReportHeader(
                title = stringResource(R.string.illiquids_gallery_title, title),
                symbol = '\uf3f5',
                count = null,
                font = storefrontFont,
                titleWeight = FontWeight.Medium,
                back = model::closeIlliquids,
                home = model::leaveIlliquids,
            )
        }
        Text(
            stringResource(R.string.illiquids_gallery_count, photos.size),
            modifier = Modifier.padding(16.dp),
            color = onColor,
            fontFamily = storefrontFont,
            fontSize = 16.sp,
            lineHeight = 19.sp,
        )
        if (photos.isEmpty()) {
            Text(
                stringResource(R.string.illiquids_no_matches),
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = onColor,
                fontFamily = storefrontFont,
                fontSize = 15.sp,
            )
        } else {
            BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                val minTileWidth = 188.dp
                // Rounding up keeps each tile at most 188dp wide before spacing. For example, a
                // 400dp width gives ceil(2.13) = 3 columns of about 128dp each. The floor of 1
                // keeps a zero width from giving no columns.
                val columns = ceil(maxWidth.value / minTileWidth.value).toInt().coerceAtLeast(1)
                LazyVerticalGrid(
                    columns = GridCells.Fixed(columns),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    contentPadding = PaddingValues(bottom = 24.dp),
                ) {
                    // The key joins store and article with a unit-separator character, so store
                    // "A1" with article "23" stays distinct from store "A" with article "123".
                    // Lazy grids reject duplicate keys, so each store and article pair must appear
                    // only once.
                    items(
                        photos,
                        key = { "${it.store}\u001f${it.article}" },
                    ) { position ->
                        IlliquidsGalleryTile(position, dark, model)
                    }
                }
            }
        }
    }

    val preview = gallery.preview
    // The preview is looked up among the filtered photos, so a selection whose position has left
    // the list shows no dialog.
    val position = photos.firstOrNull { Pair(it.store, it.article) == preview }
    if (position != null) {
        // Keying on the photo and the pending photo id, not just the position, discards the loaded
        // view and reloads it when the photo behind the same position changes.
        key(position.store, position.article, position.check?.photo, position.pending?.photoId) {
            // Starts from an empty ArchivePhotoView and replaces it once illiquidsGalleryPhoto
            // returns the file for the position.
            val view by produceState(ArchivePhotoView(), position) {
                value = ArchivePhotoView(model.illiquidsGalleryPhoto(position), false)
            }
            // Dismissing clears the selection, and the other callbacks are empty or return null.
            // The last callback renders the loaded file and bitmap through ReportPhotoContent,
            // with sharing, lookup and scanning bound to this position.
            ArchivePhotoDialog(
                view,
                false,
                { model.selectIlliquidsGalleryPhoto(null) },
                { null },
                {},
                { _, _ -> },
                { file, bitmap ->
                    ReportPhotoContent(
                        store = position.store,
                        label = stringResource(R.string.product_article, position.article),
                        original = file,
                        originalBitmap = bitmap,
                        horizontalInset = 0.dp,
                        title = stringResource(R.string.archive_photo_preview),
                        share = { image -> model.shareIlliquidsGalleryPhoto(position, image) },
                        lookup = { code -> model.lookupIlliquidsGalleryProduct(position, code) },
                        maySearch = { model.canSearchIlliquidsGalleryPhoto(position) },
                        openScannedProduct = { product -> model.openScannedIlliquidsGalleryProduct(position, product) },
                        close = { model.selectIlliquidsGalleryPhoto(null) },
                    )
                },
            )
        }
    }
}

/** One photo tile: the downscaled thumb; tap opens the photo preview. */
@Composable
private fun IlliquidsGalleryTile(
    position: IlliquidsPosition,
    dark: Boolean,
    model: SessionViewModel,
) {
    val tileColor = if (dark) Color(0xFF1C1C1E) else Color.White
    val surface = Color(if (dark) 0xFF2C2C2E else 0xFFE5E5EA)
    val stroke = if (dark) Color.White.copy(alpha = 0.12f) else Color.Black.copy(alpha = 0.08f)
    val shape = RoundedCornerShape(10.dp)
    // null while loading; a thumb without bitmap when there is no decodable photo
    val thumb by produceState<GalleryThumb?>(null, position) {
        // produceState keeps its old value when the position key changes. Resetting it here shows
        // the spinner instead of the previous position's thumbnail.
        value = null
        // Decoding runs on the IO dispatcher, with 320 passed to decodePhotoBitmap. A missing file
        // and an IOException both end in a thumb without a bitmap, while other exceptions are not
        // caught here.
        val bitmap = model.illiquidsGalleryPhoto(position)?.let { file ->
            withContext(Dispatchers.IO) {
                try {
                    decodePhotoBitmap(file, 320).asImageBitmap()
                } catch (e: IOException) {
                    null
                }
            }
        }
        value = GalleryThumb(bitmap)
    }
    val onColor = if (dark) Color(0xFFF2F2F7) else Color.Black
    // The tile keeps a 0.78 width-to-height ratio, with a square image area on top and the rest
    // left for the name.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.78f)
            .clip(shape)
            .background(tileColor)
            .border(1.dp, stroke, shape)
            .clickable(role = Role.Button) { model.selectIlliquidsGalleryPhoto(position) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .background(surface),
            contentAlignment = Alignment.Center,
        ) {
            val loaded = thumb?.bitmap
            // A decoded bitmap is cropped to fill the square, a null thumb shows a spinner, and a
            // finished load without a bitmap shows a dimmed glyph.
            when {
                loaded != null -> Image(
                    bitmap = loaded,
                    contentDescription = stringResource(R.string.archive_photo_preview),
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
                thumb == null -> CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                )
                else -> ReportGlyph(
                    '\uf3f5',
                    color = onColor.copy(alpha = 0.35f),
                    size = 23,
                )
            }
            // The store badge sits in the image's top end corner and appears only for a non-blank
            // store.
            if (position.store.isNotBlank()) {
                PhotoStoreCode(
                    store = position.store,
                    standalone = false,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 6.dp, end = 6.dp),
                )
            }
        }
        // Long names are cut to two lines with an ellipsis to fit under the image within the fixed
        // tile height.
        Text(
            position.name,
            modifier = Modifier.padding(start = 6.dp, top = 6.dp, end = 6.dp, bottom = 8.dp),
            color = onColor,
            fontSize = 10.sp,
            lineHeight = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
