/*
 * Shows a report photo with a toolbar, a zoomable image with an optional store-code overlay, and
 * dialogs for markup, barcode-region scanning and a found product. CulinaryGalleryPhoto adapts a
 * gallery route and session model into ReportPhotoContent by routing share, product lookup and the
 * search check through the model. Edit, markup, crop and product state are remembered per
 * viewerKey, so showing another photo starts fresh. A marked-up result replaces the original
 * bitmap and file for display, save, share and send.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.launch

/**
 * Passes the route's store and the preview label, and binds each model call to the route. Close,
 * title and inset keep their defaults, so no close button appears and horizontalInset resolves to
 * 0.dp.
 */
@Composable
internal fun CulinaryGalleryPhoto(
    route: CulinaryGalleryRoute,
    original: File,
    originalBitmap: ImageBitmap,
    model: SessionViewModel,
    onZoomChanged: (Boolean) -> Unit,
) {
    val store = route.store
    ReportPhotoContent(
        store,
        stringResource(R.string.culinary_photo_preview),
        original,
        originalBitmap,
        { model.prepareCulinaryGalleryShare(route, it) },
        { model.lookupCulinaryPhotoProduct(route, it) },
        { model.canSearchCulinaryPhoto(route) },
        onZoomChanged = onZoomChanged,
    )
}

/**
 * When close is null, the toolbar aligns to the end and the photo gets 1f. Otherwise the toolbar
 * is centered and the photo gets 0.5f.
 */
@Composable
internal fun ReportPhotoContent(
    store: String?,
    label: String,
    original: File,
    originalBitmap: ImageBitmap,
    share: suspend (File) -> ArchiveOutput?,
    lookup: suspend (String) -> CatalogProduct?,
    maySearch: () -> Boolean = { true },
    close: (() -> Unit)? = null,
    onZoomChanged: (Boolean) -> Unit = {},
    title: String? = null,
    titleColor: Color = Color.White.copy(alpha = 0.7f),
    internalSend: ((File) -> Unit)? = null,
    closeLabel: String = stringResource(R.string.kitchen_close),
    viewerKey: Any = original,
    horizontalInset: Dp = if (close == null) 0.dp else 2.5.dp,
    openScannedProduct: ((CatalogProduct) -> Unit)? = null,
    retainedEdit: CulinaryMarkedPhoto? = null,
    onEdit: ((CulinaryMarkedPhoto) -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    // viewerKey defaults to the original file, so a new file drops any local edit and closes open
    // dialogs.
    val edit = remember(viewerKey) { mutableStateOf<CulinaryMarkedPhoto?>(null) }
    val markup = remember(viewerKey) { mutableStateOf(false) }
    val crop = remember(viewerKey) { mutableStateOf<ArchiveCropView?>(null) }
    val product = remember(viewerKey) { mutableStateOf<CatalogProduct?>(null) }
    // retainedEdit wins over the local edit. When onEdit is supplied, edit.value is never set, so
    // the edited image shows only if the caller passes it back as retainedEdit.
    val display = retainedEdit ?: edit.value
    val bitmap = display?.bitmap ?: originalBitmap
    val file = display?.file ?: original
    // Built for the currently displayed file, so save and share act on the edited version when one
    // exists.
    val actions = rememberPhotoOutputActions(file) { share(file) }
    // Keyed on the local edit's file only: a retainedEdit's file is never handed to the disposer,
    // and with no local edit null is passed.
    DisposableEffect(edit.value?.file) {
        // The edited file is captured when the effect starts, not when it is disposed.
        val edited = edit.value?.file
        TemporaryFileDisposer(edited)
    }
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        title?.let { ReportPhotoTitle(it, titleColor) }
        FlowRow(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            Arrangement.spacedBy(8.dp, if (close == null) Alignment.End else Alignment.CenterHorizontally),
            Arrangement.spacedBy(8.dp),
        ) {
            val markupTitle = stringResource(R.string.culinary_photo_markup)
            // Every action except close is disabled while actions.busy is true.
            PhotoToolbarAction('\uF37E', markupTitle, !actions.busy, 44.dp) { markup.value = true }
            internalSend?.let { send ->
                val title = stringResource(R.string.photo_send_internal)
                // Sends the displayed file, which is the edited one if an edit is shown.
                PhotoToolbarAction('\uF734', title, !actions.busy, 44.dp) { send(file) }
            }
            PhotoToolbarAction(
                '\uF4FB',
                stringResource(R.string.archive_photo_save),
                !actions.busy,
                44.dp,
                actions.save,
            )
            PhotoToolbarAction('\uF4CA', stringResource(R.string.archive_share), !actions.busy, 44.dp, actions.share)
            PhotoToolbarAction('\uF88D', stringResource(R.string.archive_crop_open), !actions.busy, 44.dp) {
                // A fresh ArchiveCropView opens the barcode dialog; setting crop back to null
                // closes it.
                crop.value = ArchiveCropView()
            }
            close?.let { action ->
                PhotoToolbarAction('\uF404', closeLabel, true, 44.dp, action)
            }
        }
        // weight(1f) gives the photo all column height left after the title and toolbar.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            Box(Modifier.fillMaxSize().padding(horizontal = horizontalInset)) {
                ZoomableReportPhoto(bitmap, label, if (close == null) 1f else 0.5f, onZoomChanged)
            }
            // Overlays the photo's top-end corner; the standalone flag is true only when a close
            // action exists.
            store?.let { value -> PhotoStoreCode(value, Modifier.align(Alignment.TopEnd).padding(top = 12.dp, end = 12.dp), close != null) }
        }
    }
    // Cancel just closes the dialog. A result is kept locally or handed to onEdit, and the dialog
    // closes in both cases.
    if (markup.value) {
        CulinaryPhotoMarkup(
            file,
            bitmap,
            { markup.value = false },
            { result ->
                if (onEdit == null) {
                    edit.value = result
                } else {
                    onEdit(result)
                }
                markup.value = false
            },
        )
    }
    // Submissions are ignored while the current view is scanning, so a second scan cannot start on
    // top of the first.
    crop.value?.let { value ->
        ArchiveBarcodeDialog(value, bitmap, { crop.value = null }) { source, region ->
            if (!value.scanning) {
                // The region is relative; selections under 10 pixels on a side are rejected.
                val pixelWidth = (region.right - region.left) * source.width
                // For example, a region spanning 0.10 to 0.15 of a 150-pixel-wide image gives 7.5
                // pixels, so the view is replaced with a non-scanning one carrying the too-small
                // message.
                val pixelHeight = (region.bottom - region.top) * source.height
                if (pixelWidth < 10f || pixelHeight < 10f) {
                    crop.value = ArchiveCropView(false, R.string.archive_crop_small)
                } else {
                    // The same scanning instance and both state holders go to scanCulinaryPhoto.
                    // The coroutine runs in the composition scope, so it is cancelled if this
                    // content leaves composition.
                    val scanning = ArchiveCropView(true)
                    crop.value = scanning
                    scope.launch {
                        scanCulinaryPhoto(
                            source,
                            region,
                            scanning,
                            lookup,
                            maySearch,
                            openScannedProduct,
                            crop,
                            product,
                        )
                    }
                }
            }
        }
    }
    // Dismissing clears product, which removes the dialog.
    product.value?.let { PhotoBarcodeProductDialog(it) { product.value = null } }
}

/**
 * Centers one line of text in the storefront font; the default color is white at 70% alpha.
 */
@Composable
internal fun ReportPhotoTitle(title: String, color: Color = Color.White.copy(alpha = 0.7f)) {
    Box(Modifier.fillMaxWidth().padding(top = 4.dp), contentAlignment = Alignment.Center) {
        Text(
            title,
            color = color,
            fontSize = 14.sp,
            fontFamily = storefrontFont,
            letterSpacing = 0.sp,
            lineHeight = 18.sp,
        )
    }
}

/**
 * Draws the store text twice in the same place: a black 3dp stroke first, then the orange fill on
 * top, giving outlined text. Reversing the order would hide the fill. Semantics are replaced by
 * one localized description, so accessibility services read a single label.
 */
@Composable
internal fun PhotoStoreCode(store: String, modifier: Modifier, standalone: Boolean) {
    val label = stringResource(R.string.culinary_photo_store, store)
    // Stroke widths are in pixels, so the 3dp outline is converted with the current density.
    val outline = with(LocalDensity.current) { 3.dp.toPx() }
    val text = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = if (standalone) storefrontFont else null,
        letterSpacing = 0.sp,
    )
    Box(modifier.clearAndSetSemantics { contentDescription = label }) {
        Text(
            store,
            style = text.copy(color = Color(0xFF000000), drawStyle = Stroke(outline)),
        )
        Text(store, color = Color(0xFFFF9800), style = text)
    }
}
