/*
 * Looks up a scanned barcode, stores the matching product as a storefront item, then either makes
 * that item pending and closes the capture or shows a message on the capture.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException

internal suspend fun detectStorefrontBarcode(
    active: SessionScreen.Storefronts,
    model: SessionViewModel,
    value: String,
    store: StorefrontStore,
    front: StorefrontEntry,
    capture: SessionScreen.BarcodeScan
) {
    val session = active.analytics.home.session
    var item: StorefrontItem? = null
    // Kept unless the lookup throws a storage error; shown only when no item results.
    var message = R.string.scanner_unknown_product
    try {
        model.catalog.byBarcode(session, value)
            ?.let { product ->
                item = model.storefronts.scannedProduct(
                    session = session,
                    storeId = store.code,
                    frontId = front.id,
                    product = product
                )
            }
    } catch (_: SQLiteException) {
        message = R.string.storage_error
    }
    model.updateStorefrontScan { current ->
        if (current.capture !== capture) {
            current
        } else if (item != null) {
            current.copy(pending = item, capture = null)
        } else {
            current.copy(capture = capture.copy(pending = false, message = message))
        }
    }
}
