// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common). ML Kit's barcode detector is
// native code that can't run under Robolectric; this holds the bitmap that the stand-in
// BarcodeScanner hands to ZXing (com.google.zxing:core). Only the members the app calls.
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.IOException

class InputImage private constructor(val bitmapInternal: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)

        /** Loads the image at uri, as ML Kit does; an unreadable image throws IOException. */
        @JvmStatic
        @Throws(IOException::class)
        fun fromFilePath(context: Context, uri: Uri): InputImage {
            val bitmap = context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
                ?: throw IOException("Cannot load the image at $uri")
            return InputImage(bitmap, 0)
        }
    }
}
