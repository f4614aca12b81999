/*
 * Reads a barcode from the photo's content area and looks it up. A found product clears crop and
 * is then opened or shown. A missing code, unknown product or storage error replaces crop with a
 * message.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

internal suspend fun scanCulinaryPhoto(
    bitmap: Bitmap,
    content: Rect,
    token: ArchiveCropView,
    lookup: suspend (String) -> CatalogProduct?,
    maySearch: () -> Boolean,
    openScannedProduct: ((CatalogProduct) -> Unit)?,
    crop: MutableState<ArchiveCropView?>,
    productInfo: MutableState<CatalogProduct?>,
) {
    val code = readPhotoBarcode(bitmap, content)
    // Identity check: if crop was replaced while the barcode was read, this scan is stale and its
    // result is dropped.
    if (crop.value !== token) return
    if (code == null) {
        crop.value = ArchiveCropView(message = R.string.scanner_no_code)
        return
    }
    try {
        val product = lookup(code)
        // Same staleness check again, because lookup also suspends.
        if (crop.value !== token) return
        if (product == null) {
            // The message depends on maySearch, and the barcode kept is capped at 512 characters.
            crop.value = ArchiveCropView(
                message = if (maySearch()) R.string.scanner_unknown_product
                else R.string.culinary_photo_catalog_denied,
                barcode = code.take(512),
            )
            return
        }
        crop.value = null
        // Hand the product to the caller if it takes one; otherwise show it here.
        if (openScannedProduct != null) openScannedProduct(product) else productInfo.value = product
    } catch (_: SQLiteException) {
        // Only a scan that is still current reports the storage error.
        if (crop.value === token) {
            crop.value = ArchiveCropView(message = R.string.storage_error)
        }
    }
}
