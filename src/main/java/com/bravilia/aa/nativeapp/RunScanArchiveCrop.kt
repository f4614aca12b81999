/*
 * Reads a barcode from a region of a bitmap, resolves it to a catalog product and writes the
 * outcome into the archive report's photo. A code missing locally triggers one catalog refresh and
 * a second lookup, but only when online. The outcome is either the product with no crop message or
 * a crop message for no code, unknown product or a SQLiteException.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException
import android.graphics.Bitmap
import androidx.compose.ui.geometry.Rect

internal suspend fun SessionViewModel.runScanArchiveCrop(
    image: Bitmap,
    region: Rect,
    pending: SessionScreen.Archive,
    photo: ArchivePhotoView,
    session: Session,
    active: SessionScreen.Archive,
    report: ArchiveReportView,
) {
    val barcode = readPhotoBarcode(image, region)
    // Barcode reading suspends, so the method stops if the screen changed in the meantime.
    if (mutableScreen.value !== pending) return
    val result = try {
        if (barcode == null) {
            photo.copy(crop = ArchiveCropView(message = R.string.scanner_no_code))
        } else {
            val product = catalog.byBarcode(session, barcode) ?: run {
                if (!active.home.offline) {
                    catalog.refresh(session, false)
                    catalog.byBarcode(session, barcode)
                } else {
                    null
                }
            }
            if (product != null) {
                photo.copy(product = product, crop = null)
            } else {
                // The barcode shown with the message is cut to at most 512 characters.
                photo.copy(
                    crop = ArchiveCropView(
                        message = R.string.scanner_unknown_product,
                        barcode = barcode.take(512),
                    ),
                )
            }
        }
    } catch (_: SQLiteException) {
        photo.copy(
            crop = ArchiveCropView(message = R.string.storage_error),
        )
    }
    // Checked again because the catalog calls suspend, so a screen changed during lookup is not
    // overwritten.
    if (mutableScreen.value === pending) {
        mutableScreen.value = active.copy(
            report = report.copy(photo = result),
        )
    }
}
