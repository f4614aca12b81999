/*
 * Looks up a scanned barcode in the catalog and applies the result only if the same scan is still
 * live on the search screen. It then either selects the product or shows an unknown-product or
 * storage-error status.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException

internal suspend fun SessionViewModel.barcodeDetectedLookup(
    screen: SessionScreen.Search,
    code: String,
    detectedScan: SessionScreen.BarcodeScan,
) {
    var message = R.string.scanner_unknown_product
    var product: CatalogProduct? = null
    // With catalog access denied, no lookup runs and the scan reports an unknown product.
    if (!screen.catalogAccess.denied) {
        try {
            product = catalog.byBarcode(screen.home.session, code, screen.searchStore)
        } catch (e: SQLiteException) {
            message = R.string.storage_error
        }
    }
    val liveScreen = mutableScreen.value as? SessionScreen.Search ?: return
    // Reference comparison means that any newer scanner state discards this result.
    if (liveScreen.scanner !== detectedScan) return
    // A changed store or access state makes the result stale, so the scanner is reset to a fresh
    // scan.
    if (liveScreen.searchStore != screen.searchStore || liveScreen.catalogAccess.denied != screen.catalogAccess.denied) {
        mutableScreen.value = liveScreen.copy(scanner = SessionScreen.BarcodeScan())
        return
    }
    if (product != null) {
        selectCatalogProduct(liveScreen, product)
    } else {
        mutableScreen.value = liveScreen.copy(
            scanner = detectedScan.copy(loading = false, status = message),
        )
    }
}
