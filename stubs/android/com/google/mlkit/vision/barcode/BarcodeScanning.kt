// Stand-in for ML Kit's BarcodeScanning (com.google.mlkit:barcode-scanning). ML Kit's detector is
// native code that can't run under Robolectric; the client this returns decodes with ZXing
// (com.google.zxing:core) instead. Only the members the app calls.
package com.google.mlkit.vision.barcode

object BarcodeScanning {
    @JvmStatic
    fun getClient(): BarcodeScanner = ZxingBarcodeScanner()
}
