// Stand-in for ML Kit's Barcode (com.google.mlkit:barcode-scanning-common): one code the stand-in
// BarcodeScanner found through ZXing. Only the members the app calls.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?)
