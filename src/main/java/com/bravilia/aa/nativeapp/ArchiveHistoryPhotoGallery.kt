/*
 * Shows archived no-sales positions that have photos: a header, a pull-to-refresh grid of
 * thumbnail tiles and a full-screen viewer for the selected position. The composables read state
 * from NoSalesHistoryPhotos and send user actions such as close, reload, select, share and routing
 * to SessionViewModel. Which position is open comes from photos.opened, which the grid sets
 * through selectNoSalesHistoryPhoto. Each tile asks the model for its thumbnail file and decodes
 * it on the IO dispatcher. The tapped tile's thumbnail state is kept locally so the viewer can
 * show it as a preview while the original file loads.
 */
package com.bravilia.aa.nativeapp

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Drops rows without a photoUrl and sorts the rest by lowercased product name, using productId
 * when the name is null; e.g. a null name with id "Apple1" compares as "apple1" and sorts before
 * "banana". The comparison is plain String.compareTo, so it orders by character code, not by
 * locale, and the stable sort keeps equal keys in input order.
 */
internal fun List<NoSalesArchivePosition>.orderedArchiveGalleryPhotos(): List<NoSalesArchivePosition> =
    filter { it.row.photoUrl != null }.sortedWith { a, b ->
        val left = (a.row.productName ?: a.row.productId).lowercase()
        val right = (b.row.productName ?: b.row.productId).lowercase()
        left.compareTo(right)
    }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ArchiveHistoryPhotoGallery(
    photos: NoSalesHistoryPhotos,
    insets: PaddingValues,
    model: SessionViewModel,
) {
    val palette = TaskPalette(artDarkTheme())
    // Holds the last tapped tile together with its live thumbnail State rather than a bitmap, so a
    // decode that finishes after the tap still reaches the viewer when it recomposes.
    val openedThumbnail = remember {
        mutableStateOf<Pair<NoSalesArchivePosition, State<ArchiveHistoryThumbnail>>?>(null)
    }
    val close = { model.closeNoSalesHistory() }
    // Pressing system back closes the whole gallery through the same callback as the header's back
    // action.
    BackHandler(onBack = close)
    Column(Modifier.fillMaxSize().background(palette.page).padding(insets)) {
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier.padding(horizontal = 16.dp),
        ) {
            NoSalesReportHeader(
                title = "${photos.title} · С фото",
                symbol = '\uf3f5',
                count = photos.dateLabel,
                back = close,
                home = { model.closeNoSalesHistory(true) },
                font = storefrontFont,
            )
        }
        // The refresh indicator follows the model's loading flag, so it stops only when
        // photos.loading turns false.
        PullToRefreshBox(
            isRefreshing = photos.loading,
            onRefresh = model::reloadNoSalesHistoryPhotos,
            modifier = Modifier.fillMaxSize(),
        ) {
            ArchiveHistoryPhotoGrid(
                photos = photos,
                palette = palette,
                model = model,
            ) { position, image ->
                openedThumbnail.value = position to image
                model.selectNoSalesHistoryPhoto(position)
            }
        }
    }
    // The viewer exists only while photos.opened is non-null, and key(position) discards its
    // remembered state when a different position opens.
    photos.opened?.let { position ->
        key(position) {
            // The stored preview is used only if it belongs to the opened position; a position
            // opened without a tile tap gets no preview.
            val thumbnail = openedThumbnail.value?.takeIf { it.first == position }
                ?.second
                ?.value
                ?.bitmap
            ArchiveHistoryPhotoOriginal(photos, position, model, thumbnail)
        }
    }
}

@Composable
private fun ArchiveHistoryPhotoGrid(
    photos: NoSalesHistoryPhotos,
    palette: TaskPalette,
    model: SessionViewModel,
    onOpen: (NoSalesArchivePosition, State<ArchiveHistoryThumbnail>) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // One column per started 188dp of width after 24dp is reserved, at least one; e.g. 400dp
        // gives 376/188 = 2.0, so 2 columns, while 401dp gives 2.005, which rounds up to 3. A
        // width under 24dp gives a negative count, which is raised to 1.
        val columns = ceil(((maxWidth.value - 24f) / 188f))
            .toInt()
            .coerceAtLeast(1)
        LazyVerticalGrid(
            modifier = Modifier.fillMaxSize(),
            columns = GridCells.Fixed(columns),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // This header row spans every column and shows the retry hint instead of the count
            // when loading failed.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    if (photos.failed) {
                        "Не удалось загрузить отчёты. Потяните вниз для повтора."
                    } else {
                        "С фото: ${photos.entries.size} позиций"
                    },
                    color = palette.ink,
                    fontSize = 16.sp,
                    fontFamily = storefrontFont,
                    letterSpacing = 0.sp,
                    modifier = Modifier.padding(start = 0.dp, top = 16.dp, end = 0.dp, bottom = 8.dp),
                )
            }
            // The empty placeholder appears only when loading did not fail, so a failure shows
            // just the header message.
            if (!photos.failed && photos.entries.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier.fillMaxWidth().padding(8.dp),
                    ) {
                        Text("Нет позиций", color = palette.ink, fontFamily = storefrontFont)
                    }
                }
            }
            // Keying by row id lets tiles keep their loaded thumbnails when entries reorder or
            // refresh, and ids must be unique because the lazy grid rejects duplicate keys.
            items(
                photos.entries,
                key = { it.row.id },
            ) { position ->
                ArchiveHistoryPhotoTile(position, palette, model) { thumbnail ->
                    onOpen(position, thumbnail)
                }
            }
        }
    }
}

@Composable
internal fun ArchiveHistoryPhotoTile(
    position: NoSalesArchivePosition,
    palette: TaskPalette,
    model: SessionViewModel,
    onOpen: (State<ArchiveHistoryThumbnail>) -> Unit,
) {
    // The load restarts whenever position changes, and every completed run clears the loading
    // flag. The spinner can therefore show only before this assignment, and a missing file leaves
    // the bitmap null so the glyph shows instead.
    val thumbnail = produceState(ArchiveHistoryThumbnail(), position) {
        val file = model.loadNoSalesHistoryPhoto(position, true)
        // Thumbnails are decoded off the main thread.
        val bitmap = if (file != null) {
            // decodeFile returns null for a file it cannot decode, which also ends in the
            // placeholder glyph.
            withContext(Dispatchers.IO) { BitmapFactory.decodeFile(file.path)?.asImageBitmap() }
        } else {
            null
        }
        value = ArchiveHistoryThumbnail(bitmap, false)
    }
    val shape = RoundedCornerShape(10.dp)
    val borderColor = if (palette.dark) Color.White.copy(alpha = 0.12f) else Color.Black.copy(alpha = 0.08f)
    val photoBackground = Color(if (palette.dark) 0xFF2C2C2E else 0xFFE5E5EA)
    val row = position.row
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.78f)
            .clip(shape)
            .background(palette.card)
            .border(1.dp, borderColor, shape)
            .clickable(role = Role.Button) {
                // The State object itself is handed over, not its current value, so a thumbnail
                // that is still loading can reach the viewer later.
                onOpen(thumbnail)
            },
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .background(photoBackground),
            contentAlignment = Alignment.Center,
        ) {
            val (bitmap, loading) = thumbnail.value
            // The branches are checked in order: any bitmap is drawn even if the loading flag is
            // set, the spinner shows while loading, and the glyph covers a finished load with no
            // image.
            when {
                bitmap != null -> Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                loading -> CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = palette.muted,
                    strokeWidth = 2.dp,
                )
                else -> ReportGlyph(
                    '\uf3f5',
                    if (palette.dark) Color(0xFF8E8E93) else Color(0x4D3C3C43),
                    28,
                )
            }
            // The store code is declared after the image so it draws on top, pinned to the photo's
            // top-right corner.
            PhotoStoreCode(
                position.report.store,
                Modifier.align(Alignment.TopEnd).padding(6.dp),
                true,
            )
        }
        // The caption uses the same name-or-id fallback as the sort key, cut to two lines with an
        // ellipsis.
        Text(
            text = row.productName ?: row.productId,
            color = palette.ink,
            fontSize = 10.sp,
            lineHeight = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            fontWeight = FontWeight.SemiBold,
            fontFamily = storefrontFont,
            letterSpacing = 0.sp,
            modifier = Modifier.padding(start = 6.dp, top = 6.dp, end = 6.dp, bottom = 8.dp),
        )
    }
}

@Composable
internal fun ArchiveHistoryPhotoOriginal(
    photos: NoSalesHistoryPhotos,
    entry: NoSalesArchivePosition,
    model: SessionViewModel,
    preview: ImageBitmap?,
) {
    // The original file is loaded once per entry and replaces the empty initial view when it
    // arrives. Until then the dialog has only the preview bitmap passed in.
    val photo = produceState(ArchivePhotoView(), entry) {
        value = ArchivePhotoView(model.loadNoSalesHistoryPhoto(entry, false), false)
    }
    val close = { model.selectNoSalesHistoryPhoto(null) }
    // Keyed on the row id, so a pending send target is dropped when another entry opens; a
    // non-null value shows the send sheet below.
    val selectedTarget = remember(entry.row.id) { mutableStateOf<File?>(null) }
    // The dialog-level share, reload and save callbacks do nothing here; sharing, lookup, search,
    // editing and internal sending are all wired through ReportPhotoContent.
    ArchivePhotoDialog(
        photo.value,
        false,
        close = close,
        share = { null },
        reload = {},
        save = { _, _ -> },
        content = { file, thumbnail ->
            ReportPhotoContent(
                store = entry.report.store,
                label = stringResource(R.string.archive_photo_preview),
                original = file,
                originalBitmap = thumbnail,
                share = ArchiveHistoryPhotoShare(model, entry)::invoke,
                lookup = ArchiveHistoryPhotoLookup(model, entry)::invoke,
                maySearch = { model.canSearchNoSalesHistoryPhoto(entry) },
                close = close,
                internalSend = { selectedTarget.value = it },
                viewerKey = entry.row.id,
                horizontalInset = 0.dp,
                openScannedProduct = { scanned ->
                    model.openScannedNoSalesHistoryPhotoProduct(entry, scanned)
                },
                retainedEdit = photos.photoEdit,
                onEdit = { model.retainNoSalesHistoryPhotoEdit(entry, it) },
            )
        },
        thumbnail = preview,
    )
    // The send sheet sits over the viewer while a target file is set. Only targets the model
    // allows for this entry are offered, and closing the sheet clears the target.
    selectedTarget.value?.let { file ->
        InternalPhotoSendSheet(
            file = file,
            dark = artDarkTheme(),
            allowed = { target -> model.canRouteNoSalesHistoryPhoto(entry, target) },
            close = { selectedTarget.value = null },
            open = { selected ->
                model.openNoSalesHistoryPhotoDestination(entry, file, selected)
            },
        )
    }
}
