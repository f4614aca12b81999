/*
 * Renders a product's photo gallery as a grid that shows one cover tile per store and, once a
 * store is chosen, that store's photos, with a full-size viewer composed on top when a photo is
 * selected. Navigation state lives in the view model: the screen reads gallery.album and
 * gallery.photo and changes them only through model calls keyed by gallery.id. Each tile loads and
 * decodes its own preview file, and the viewer loads the full-size file for the selected photo.
 */
package com.bravilia.aa.nativeapp

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Picks between the store overview and a single-store album from gallery.album. The grid state
 * comes from the caller, so scroll position survives recomposition here but is shared between
 * overview and album views.
 */
@Composable
fun CatalogPhotoGalleryScreen(
    gallery: CatalogProductGallery,
    grid: LazyGridState,
    insets: PaddingValues,
    model: SessionViewModel
) {
    val palette = TaskPalette(artDarkTheme())
    // Photos grouped by store; an open album shows the photos of a single store.
    val grouped = remember(gallery.photos) { gallery.photos.groupBy { it.store } }
    // Null both when no album is selected and when the selected store has no photos in the current
    // list, so a stale album key falls back to the overview.
    val album = grouped[gallery.album]
    val cover = album?.firstOrNull()
    // Inside an album the header shows the first photo's title; otherwise it shows the generic
    // product photos string.
    val title = cover?.title ?: stringResource(R.string.catalog_product_photos)
    // Branch order matters: an open album keeps its photo count even while loading continues. In
    // the overview with 3 stores and 11 photos, the count string receives 3 and 11.
    val subtitle = when {
        album != null -> stringResource(R.string.catalog_gallery_store_photos, album.size)
        gallery.loading -> stringResource(R.string.catalog_gallery_searching)
        else -> stringResource(
            R.string.catalog_gallery_count,
            grouped.size,
            gallery.photos.size
        )
    }
    // Steps back one level: from an album it clears the album selection and stays in the gallery;
    // from the overview it closes the whole gallery.
    fun close() {
        if (album != null) model.selectCatalogGalleryAlbum(gallery.id, null)
        else model.closeCatalogProductGallery()
    }
    // System back follows the same one-level rule as the header's back button.
    BackHandler(onBack = ::close)

    Column(
        Modifier
            .fillMaxSize()
            .background(palette.page)
            .padding(insets)
    ) {
        Box(Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
            // The header glyph differs between the overview and an open album; the home action
            // leaves the gallery entirely through the model.
            NoSalesReportHeader(
                title = title,
                symbol = if (album == null) '\uf768' else '\uf8b5',
                count = subtitle,
                back = ::close,
                home = model::homeFromProductSearch,
                font = storefrontFont,
                subtitleLetterSpacing = 0.sp
            )
        }
        // No groups means no photos at all: a spinner while loading, otherwise an empty message
        // naming the product.
        if (grouped.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (gallery.loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = palette.muted,
                        strokeWidth = 2.dp
                    )
                } else {
                    Column(
                        Modifier.padding(horizontal = 20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        ReportGlyph(
                            '\uf769',
                            if (palette.dark) Color(0xFF8E8E93) else Color(0x4D3C3C43),
                            52
                        )
                        Spacer(Modifier.height(12.dp))
                        Text(
                            stringResource(R.string.catalog_gallery_empty),
                            color = palette.ink,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = storefrontFont,
                            lineHeight = 21.sp
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            gallery.product.name,
                            color = palette.muted,
                            fontSize = 14.sp,
                            fontFamily = storefrontFont,
                            lineHeight = 18.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        } else {
            // An album shows every photo of the store; the overview shows the first photo of each
            // store. groupBy keeps first-appearance order, so photos [A1, B1, A2] give stores
            // A:[A1, A2] and B:[B1], and tiles [A1, B1].
            val tiles = album ?: grouped.values.map { it.first() }
            // Three columns for an album's photos, two for the larger store covers.
            LazyVerticalGrid(
                columns = GridCells.Fixed(if (album != null) 3 else 2),
                modifier = Modifier.fillMaxSize(),
                state = grid,
                contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Lazy grid keys must be unique, so photo ids must not repeat among tiles. Only
                // overview tiles for stores with more than one photo get a count; with A holding 2
                // photos and B holding 1, A gets 2 and B gets null.
                items(tiles, key = { it.id }) { photo ->
                    val count = if (album == null) grouped[photo.store].orEmpty().size.takeIf { it > 1 } else null
                    // A tap on a counted cover opens that store's album; any other tap opens the
                    // photo directly. A long press always opens the photo.
                    CatalogGalleryTile(
                        gallery = gallery,
                        photo = photo,
                        count = count,
                        palette = palette,
                        model = model,
                        openSource = {
                            model.selectCatalogGalleryPhoto(gallery.id, photo)
                        },
                        open = {
                            if (count != null) {
                                model.selectCatalogGalleryAlbum(gallery.id, photo.store)
                            } else {
                                model.selectCatalogGalleryPhoto(gallery.id, photo)
                            }
                        }
                    )
                }
            }
        }
    }
    // The viewer is composed after the grid whenever a photo is selected; closing it clears only
    // the photo, so the open album stays as it was.
    gallery.photo?.let { photo ->
        CatalogGalleryOriginal(gallery, photo, model) {
            model.selectCatalogGalleryPhoto(gallery.id, null)
        }
    }
}

/**
 * A non-null count marks the tile as a store cover, which changes its proportions, badge and
 * caption.
 */
@Composable
private fun CatalogGalleryTile(
    gallery: CatalogProductGallery,
    photo: CatalogProductPhoto,
    count: Int?,
    palette: TaskPalette,
    model: SessionViewModel,
    openSource: () -> Unit,
    open: () -> Unit
) {
    // Three states: null while loading, a GalleryThumbnail with a bitmap, or one whose bitmap is
    // null when no file came back or decoding failed. Loading restarts when the gallery or photo
    // id changes.
    val image by produceState(null as GalleryThumbnail?, gallery.id, photo.id) {
        val file = model.loadCatalogGalleryPhoto(gallery.id, photo, preview = true)
        // Decoding runs on the IO dispatcher; a null file skips decoding and yields a thumbnail
        // with no bitmap.
        val bitmap = file?.let { withContext(Dispatchers.IO) { BitmapFactory.decodeFile(it.path)?.asImageBitmap() } }
        value = GalleryThumbnail(bitmap)
    }
    val tile = RoundedCornerShape(16.dp)
    val empty = Color(if (palette.dark) 0xFF2C2C2E else 0xFFF3F4F6)
    // aspectRatio is width over height, so a 160dp-wide tile is about 195dp tall for a single
    // photo and about 168dp for a store cover.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(if (count == null) .82f else .95f)
            .dropShadow(
                shape = tile,
                shadow = Shadow(
                    radius = 10.dp,
                    color = Color.Black.copy(alpha = if (palette.dark) .28f else .08f),
                    offset = DpOffset(0.dp, 3.dp)
                )
            )
            .clip(tile)
            .background(palette.card)
            .combinedClickable(
                role = Role.Button,
                onLongClickLabel = stringResource(R.string.catalog_gallery_source_report),
                onLongClick = openSource,
                onClick = open
            )
    ) {
        // weight(1f) gives the image area whatever height remains after the caption column.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(empty),
            contentAlignment = Alignment.Center
        ) {
            // The elvis chain picks the bitmap if decoded, a spinner if the thumbnail has not
            // loaded yet, and a placeholder glyph if loading finished without a bitmap.
            image?.bitmap?.let { bitmap ->
                Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } ?: if (image == null) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = palette.muted,
                    strokeWidth = 2.dp
                )
            } else {
                ReportGlyph('\uf660', Color(0xFF8E8E93), 24)
            }
            // Store covers carry a photo-count badge overlaid on the image's top-left corner.
            if (count != null) {
                Text(
                    stringResource(R.string.catalog_gallery_photo_count, count),
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(8.dp)
                        .background(Color(0xFF111111).copy(alpha = 0.7f), RoundedCornerShape(9.dp))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = storefrontFont,
                    lineHeight = 12.sp
                )
            }
        }
        Column(Modifier.padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 10.dp)) {
            // Only store covers show the photo's title, truncated to one line.
            if (count != null) {
                Text(
                    photo.title,
                    color = palette.ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = storefrontFont,
                    lineHeight = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(3.dp))
            }
            // Covers wrap the date in the latest-photo string on a single line; single photos show
            // the bare date on up to two lines.
            Text(
                if (count == null) photo.dateLabel
                else stringResource(R.string.catalog_gallery_latest_photo, photo.dateLabel),
                color = palette.muted,
                fontSize = 11.sp,
                fontFamily = storefrontFont,
                lineHeight = 14.sp,
                maxLines = if (count == null) 2 else 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Full-size viewer for one selected photo, with scanning, editing and internal sending routed
 * through the model by gallery and photo id.
 */
@Composable
private fun CatalogGalleryOriginal(
    gallery: CatalogProductGallery,
    photo: CatalogProductPhoto,
    model: SessionViewModel,
    close: () -> Unit
) {
    // Starts from a default ArchivePhotoView and is replaced once the full-size file loads; the
    // loaded file may be null.
    val state by produceState(ArchivePhotoView(), gallery.id, photo.id) {
        val file = model.loadCatalogGalleryPhoto(gallery.id, photo, preview = false)
        value = ArchivePhotoView(file, false)
    }
    // Keyed by gallery and photo id, so moving to another photo drops any pending send file and
    // hides the send sheet.
    val sendFile = remember(gallery.id, photo.id) { mutableStateOf<File?>(null) }
    // The dialog's content slot renders ReportPhotoContent with the file and bitmap the dialog
    // supplies; edits are retained on the gallery through the model so they can be handed back as
    // retainedEdit.
    ArchivePhotoDialog(
        state,
        false,
        close = close,
        share = { null },
        reload = {},
        save = { _, _ -> },
        content = { file, bitmap ->
        ReportPhotoContent(
            store = photo.store,
            label = stringResource(R.string.archive_photo_preview),
            original = file,
            originalBitmap = bitmap,
            share = CatalogGalleryShare(model, gallery)::invoke,
            lookup = CatalogGalleryPhotoLookup(model, gallery, photo)::invoke,
            maySearch = { model.canSearchCatalogGalleryPhoto(gallery.id, photo) },
            close = close,
            internalSend = { sendFile.value = it },
            viewerKey = photo.id,
            horizontalInset = 0.dp,
            openScannedProduct = {
                model.openScannedCatalogGalleryProduct(gallery.id, photo, it)
            },
            retainedEdit = gallery.photoEdit,
            onEdit = { model.retainCatalogGalleryPhotoEdit(gallery.id, photo, it) }
        )
        }
    )
    // The send sheet appears while a file is pending; closing it clears the file, and both the
    // route check and the destination opening go through the model for this gallery and photo.
    sendFile.value?.let { file ->
        InternalPhotoSendSheet(
            file = file,
            dark = artDarkTheme(),
            allowed = { model.canRouteCatalogGalleryPhoto(gallery.id, photo, it) },
            close = { sendFile.value = null },
            open = { model.openCatalogGalleryPhotoDestination(gallery.id, photo, file, it) }
        )
    }
}
