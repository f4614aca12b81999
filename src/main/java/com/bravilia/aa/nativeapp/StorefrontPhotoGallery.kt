/*
 * Shows storefront photos as a three-column grid of square thumbnails and as a full-screen preview
 * dialog, both fed by one loader. Each cell and the preview call storefrontImage, which asks the
 * session model for the photo's file and decodes a bitmap on the IO dispatcher at an edge size
 * given by the caller: 300 for cells and 1600 for the preview. Tapping a cell calls
 * model.openStorefrontPhoto, and the preview's dismiss, close, share and product actions all route
 * back to the model.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun StorefrontPhotoGrid(
    photos: List<StorefrontPhoto>,
    offline: Boolean,
    colors: StorefrontColors,
    model: SessionViewModel,
) {
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keying items by photo.key ties each cell's loader state to its photo, so when the list
        // reorders or changes, a cell keeps its own result instead of carrying over another
        // photo's state.
        items(photos, key = { it.key }) { photo ->
            val loaded = storefrontImage(photo, offline, 300, model)
            // aspectRatio(1f) makes each cell a square as wide as its column, and
            // ContentScale.Crop then fills it without distortion by trimming the longer side.
            Box(
                modifier = Modifier
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(2.dp))
                    .background(colors.hairline)
                    .clickable { model.openStorefrontPhoto(photo) },
                contentAlignment = Alignment.Center,
            ) {
                if (loaded.bitmap != null) {
                    Image(
                        bitmap = loaded.bitmap,
                        contentDescription = stringResource(R.string.storefront_photo_preview),
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // Shown both while loading and when no bitmap was produced; the grid does not
                    // tell these two cases apart.
                    StorefrontPhotoPlaceholder(colors, Modifier.fillMaxSize())
                }
            }
        }
    }
}

@Composable
fun StorefrontPhotoPreview(
    photo: StorefrontPhoto,
    title: String,
    store: String,
    offline: Boolean,
    model: SessionViewModel,
) {
    // This is a separate call from the grid's, so opening a photo starts its own load at the
    // larger 1600 edge rather than reusing the 300-edge thumbnail.
    val loaded = storefrontImage(photo, offline, 1600, model)
    val previewLabel = stringResource(R.string.storefront_photo_preview)
    // One bound reference to closeStorefronts serves the dialog's dismiss request,
    // ReportPhotoContent and the fallback close action, so all three exits reach the model the
    // same way.
    val close = model::closeStorefronts
    val isArtDark = artDarkTheme()
    // usePlatformDefaultWidth = false lets the dialog fill the screen, and decorFitsSystemWindows
    // = false lets it draw behind the system bars, which is why the column below applies
    // safeDrawingPadding.
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        val view = LocalView.current
        // Adjust the dialog window's dim to the theme and keep the system bar icons light.
        SideEffect {
            // The dialog's content view sits under a parent that provides its window; if the cast
            // fails, the effect returns and leaves dim and bar icons unchanged. SideEffect runs
            // after every successful recomposition, so a change in isArtDark is applied again.
            val window = (view.parent as? DialogWindowProvider)?.window ?: return@SideEffect
            window.setDimAmount(if (isArtDark) 0.47843137f else 0.2f)
            WindowCompat.getInsetsController(window, view).apply {
                isAppearanceLightStatusBars = false
                // Status and navigation bar icons stay light in both themes because the backdrop
                // is near-black.
                isAppearanceLightNavigationBars = false
            }
        }
        // The background is applied before safeDrawingPadding, so the dark backdrop covers the
        // whole window, including the area behind the bars, while only the content is kept clear
        // of bars and cutouts.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.92f))
                .safeDrawingPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = title,
                modifier = Modifier.padding(start = 8.dp, top = 4.dp, end = 8.dp),
                color = Color.White.copy(alpha = .7f),
                fontSize = 14.sp,
                lineHeight = 16.5.sp,
                fontFamily = storefrontFont,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The full viewer needs both the file and the decoded bitmap. The share callback
            // ignores its argument and shares this photo through the model, and the product
            // callback forwards the code it gets together with the photo.
            if (loaded.bitmap != null && loaded.file != null) {
                ReportPhotoContent(
                    store,
                    previewLabel,
                    loaded.file,
                    loaded.bitmap,
                    { _ -> model.shareStorefrontPhoto(photo) },
                    { code -> model.findPhotoProduct(photo, code) },
                    close = close,
                )
            } else {
                // ReportPhotoContent receives close itself, so on this branch this action supplies
                // the visible way to close the preview.
                PhotoToolbarAction(
                    glyph = 0xf404.toChar(),
                    label = stringResource(R.string.kitchen_close),
                    true,
                    44.dp,
                    onPress = close,
                )
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // loading is set to false only once the load has finished, so reaching the
                    // text means no bitmap or no file came back.
                    if (loaded.loading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(
                            stringResource(R.string.culinary_photo_unavailable),
                            color = Color.White,
                            fontSize = 16.sp,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun storefrontImage(
    photo: StorefrontPhoto,
    offline: Boolean,
    previewEdge: Int,
    model: SessionViewModel,
): StorefrontLoadedPhoto =
    produceState(StorefrontLoadedPhoto(), photo, offline) {
        // produceState restarts this block when photo or offline changes, and resetting first
        // drops the previous photo's result. offline is used only as a restart key, and
        // previewEdge is not a key, so the size read at launch stays in use.
        value = StorefrontLoadedPhoto()
        val file = model.storefrontPhoto(photo)
        // Only the decode is moved to Dispatchers.IO; the model call above runs in the producer's
        // own context.
        val preview = withContext(Dispatchers.IO) {
            loadPreviewBitmap(file, previewEdge)
        }
        value = StorefrontLoadedPhoto(
            file = file,
            bitmap = preview,
            loading = false,
        )
    }.value

/** A cell's stand-in until its photo is decoded: the photo glyph. */
@Composable
private fun StorefrontPhotoPlaceholder(colors: StorefrontColors, modifier: Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) { ReportGlyph('\uf767', colors.secondary, 24) }
}
