/*
 * Offers the actions available on one product in a bottom sheet and runs the one chosen.
 * CatalogProductActionOverlay previews the card by rendering the given GraphicsLayer to an image,
 * and builds one CatalogActionRow per action. The note and share actions also write the layer to a
 * PNG in the cache through catalogCardImage before handing it on. Screen-opening actions go
 * through the session model. The video chat and note rows appear only when their callbacks are
 * given.
 */
package com.bravilia.aa.nativeapp

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.launch

/**
 * The actions on a product, over the search list, a subgroup or the product card: the card's
 * snapshot ([product]'s layer, when [showCard]) and the product's reports, photos, price tag,
 * video chat, a note with the card's image, the internet lookup and sharing the card.
 * Null [product] shows nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CatalogProductActionOverlay(
    product: Pair<CatalogProduct, GraphicsLayer>?,
    palette: TaskPalette,
    model: SessionViewModel,
    videoChat: (() -> Unit)?,
    note: ((CatalogProduct, ArchiveOutput) -> Unit)?,
    showCard: Boolean = true,
    density: Float = 1f,
    close: () -> Unit,
) {
    // The elvis return leaves nothing drawn when product is null.
    val (item, layer) = product ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The snapshot resets when the product id or layer changes, so an earlier product's preview
    // never shows.
    var snapshot by remember(item.id, layer) { mutableStateOf<ImageBitmap?>(null) }
    // The layer is rendered inside an effect, once per id and layer. When showCard is false the
    // snapshot stays null and no preview is drawn.
    if (showCard) LaunchedEffect(item.id, layer) { snapshot = layer.toImageBitmap() }
    // Each action closes the sheet first, then runs; the note and the share close it once they are done.
    val act: (() -> Unit) -> () -> Unit = { action -> { close(); action() } }
    ModalBottomSheet(onDismissRequest = close, containerColor = palette.card) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Text(stringResource(R.string.catalog_product_actions), color = palette.muted, fontSize = 13.sp, fontFamily = storefrontFont)
            Spacer(Modifier.padding(4.dp))
            snapshot?.let { Image(it, item.name, Modifier.fillMaxWidth().heightIn(max = 220.dp).clip(RoundedCornerShape(16.dp))) }
            // The reports, photos and price tag rows are always present. Each builds its ref from
            // the model and invokes it with the product.
            CatalogActionRow('\uf15c', stringResource(R.string.catalog_product_reports), palette, act { OpenCatalogProductReportsRef(model)(item) })
            CatalogActionRow('\uf768', stringResource(R.string.catalog_product_photos), palette, act { OpenCatalogProductGalleryRef(model)(item) })
            CatalogActionRow('\uf02b', stringResource(R.string.verification_price_tag), palette, act { OpenCatalogPriceTagRef(model)(item) })
            // The subgroup row appears only when subgroup2 holds non-blank text.
            if (!item.subgroup2.isNullOrBlank()) CatalogActionRow('\uf0e8', stringResource(R.string.no_sales_catalog_subgroup), palette, act { model.openSearchSubgroup(item) })
            // act(it) wraps the callback itself, so close runs before the video chat starts.
            videoChat?.let { CatalogActionRow('\uf03d', stringResource(R.string.catalog_product_video_chat), palette, act(it)) }
            note?.let { send ->
                CatalogActionRow('\uf249', stringResource(R.string.catalog_product_note), palette, {
                    // Writes the card PNG, hands it to send, and closes only after send returns.
                    // The coroutine belongs to this composition's scope, so leaving the
                    // composition cancels a pending note.
                    scope.launch { send(item, catalogCardImage(context.cacheDir, item.id, layer.toImageBitmap())); close() }
                })
            }
            // The sheet closes first, then the browser search starts with the product's name.
            CatalogActionRow('\uf002', stringResource(R.string.verification_photo_web_search), palette, act { openCatalogWebSearch(context, item.name) })
            CatalogActionRow('\uf1e0', stringResource(R.string.catalog_product_share), palette, {
                // Like the note, the share writes the file and launches the share before closing.
                scope.launch { shareCatalogCard(context, item.name, item.id, layer, density, model); close() }
            })
        }
    }
}

@Composable
private fun CatalogActionRow(symbol: Char, label: String, palette: TaskPalette, action: () -> Unit) {
    // Clipping before clickable keeps the touch ripple inside the rounded corners.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(role = Role.Button, onClick = action).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReportGlyph(symbol, palette.ink, 17)
        Spacer(Modifier.width(12.dp))
        Text(label, color = palette.ink, fontSize = 16.sp, fontFamily = storefrontFont)
    }
}

/** The card's image as a PNG in the cache, for a note or a share. */
internal fun catalogCardImage(cacheDir: File, product: String, image: ImageBitmap): ArchiveOutput {
    // Every card goes into one shared folder in the cache, and mkdirs does nothing when that
    // folder exists.
    val directory = File(cacheDir, "catalog-cards").apply { mkdirs() }
    // Only letters and digits of the id are kept, so "A-12/3" becomes card-A123.png. Saving the
    // same product again overwrites its earlier file.
    val file = File(directory, "card-${product.filter(Char::isLetterOrDigit)}.png")
    // PNG is lossless, so the quality value has no effect. use closes the stream even if compress
    // throws.
    file.outputStream().use { image.asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    return ArchiveOutput(file, "image/png")
}
