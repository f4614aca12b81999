/*
 * Shows a dish's photos for one day in a full-height modal bottom sheet, and provides a composable
 * helper that loads one photo as a bitmap. The sheet sets its height from the window size, draws a
 * header with the photo count, a close control and the dish name, then a lazy list whose rows come
 * from CulinaryPhotoItem. The close button and the sheet's own dismiss request both call
 * model.closeCulinaryDayPhotos. culinaryPhotoThumbnail runs a produceState keyed on all its
 * inputs, gets a file from the view model, decodes it on the IO dispatcher, and returns null until
 * a bitmap is ready.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
internal fun CulinaryDayPhotosSheet(
    dish: CulinaryDish,
    records: List<CulinaryCheck>,
    session: Session,
    offline: Boolean,
    topInset: Dp,
    bottomInset: Dp,
    dark: Boolean,
    accent: Color,
    model: SessionViewModel,
) {
    val background = if (dark) Color(0xFF2C2C2E) else Color.White
    val textColor = if (dark) Color(0xFFE0E2E8) else Color(0xFF191C20)
    val mutedColor = if (dark) Color(0xFFC2C7CF) else Color(0xFF43474E)
    val closeText = stringResource(R.string.kitchen_close)
    val windowInfo = LocalWindowInfo.current
    val density = LocalDensity.current
    // The sheet is 82% of the window height minus the bottom inset, never below zero. For example,
    // an 800dp window with a 24dp inset gives 800 × 0.82 − 24 = 632dp.
    val sheetHeight = with(density) {
        (windowInfo.containerSize.height.toDp() * 0.82f - bottomInset).coerceAtLeast(0.dp)
    }
    // Skipping the partial state makes the sheet open straight to the full height set on the
    // Column below.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = model::closeCulinaryDayPhotos,
        sheetState = sheetState,
        sheetMaxWidth = Dp.Unspecified,
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        containerColor = background,
        scrimColor = if (dark) Color(0x7A000000) else Color(0x33000000),
        dragHandle = null,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(sheetHeight),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.padding(start = 18.dp, top = 12.dp, end = 8.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.culinary_day_photos_count, records.size),
                    color = textColor,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.sp,
                    modifier = Modifier.weight(1f),
                )
                // This Box carries the accessible label and the click target, and the glyph inside
                // is only drawn. Its 58×50dp size keeps the tap area larger than the 19-unit icon.
                Box(
                    modifier = Modifier
                        .size(width = 58.dp, height = 50.dp)
                        .semantics { contentDescription = closeText }
                        .clickable(role = Role.Button, onClick = model::closeCulinaryDayPhotos),
                    contentAlignment = Alignment.Center,
                ) {
                    ReportGlyph(0xF36E.toChar(), Color(0xFF8E8E93), size = 19)
                }
            }
            Text(
                text = dish.name,
                color = textColor,
                fontSize = 16.sp,
                letterSpacing = 0.sp,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(start = 18.dp, end = 18.dp, bottom = 10.dp),
            )
            // weight(1f) lets the list take the height left under the header, and topInset is
            // applied as content padding, so it scrolls with the items.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentPadding = PaddingValues(top = topInset),
            ) {
                // CulinaryPhotoItem is built once for the list, and its result is invoked for each
                // index with the item scope.
                val entry = CulinaryPhotoItem(records, session, offline, model, accent, textColor, mutedColor)
                // Each key is the record's entry. A null entry makes checkNotNull throw, and
                // duplicate keys make LazyColumn throw, so every record needs a distinct non-null
                // entry.
                items(
                    records.size,
                    key = { checkNotNull(records[it].entry) },
                ) { index -> entry(this, index) }
            }
        }
    }
}

@Composable
fun culinaryPhotoThumbnail(
    session: Session,
    local: String?,
    original: String?,
    thumbnail: String?,
    offline: Boolean,
    edge: Int,
    model: SessionViewModel,
    preferOriginal: Boolean = false,
): ImageBitmap? {
    // produceState starts at null and restarts its block, cancelling any load in progress,
    // whenever one of the listed keys changes.
    val image by produceState<ImageBitmap?>(
        null,
        session,
        local,
        original,
        thumbnail,
        offline,
        edge,
        preferOriginal,
    ) {
        // Decodes on the IO dispatcher; a missing or unreadable file yields null.
        suspend fun decode(edge: Int, file: File?): ImageBitmap? = withContext(Dispatchers.IO) {
            try {
                // Only IOException is turned into null. Any other failure from decodePhotoBitmap
                // propagates.
                file?.let { decodePhotoBitmap(it, edge).asImageBitmap() }
            } catch (_: IOException) {
                null
            }
        }

        // Clearing the value first stops the previous photo from showing while a changed source
        // loads.
        value = null
        // With neither a local file nor an original reference, there is nothing to load and the
        // result stays null.
        if (local == null && original == null) return@produceState

        // This branch runs only when the caller asks for the original, the device is online and
        // there is no local file. The preview request here passes true for its offline argument.
        if (preferOriginal && !offline && local == null && original != null) {
            // Show the preview first, then replace it with the original once available.
            value = decode(edge, model.culinaryPhotoPreview(session, null, original, thumbnail, true))
            val originalBitmap = decode(edge, model.culinaryOriginalPreview(session, original))
            if (originalBitmap != null) {
                value = originalBitmap
                return@produceState
            }
            // If the original failed but the preview decoded, the preview is kept. If both failed,
            // control falls through to the general load below.
            if (value != null) return@produceState
        }

        // This is the general path: the model chooses the file from local, original and thumbnail
        // for the current offline flag, and a missing or unreadable file leaves null.
        value = decode(edge, model.culinaryPhotoPreview(session, local, original, thumbnail, offline))
    }
    return image
}
