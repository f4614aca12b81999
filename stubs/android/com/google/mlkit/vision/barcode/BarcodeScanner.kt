// Stand-in for ML Kit's BarcodeScanner (com.google.mlkit:barcode-scanning). ML Kit's detector is
// native code that can't run under Robolectric; this one hands the image to ZXing
// (com.google.zxing:core) on a worker thread and answers with a Play services Task, as ML Kit does.
package com.google.mlkit.vision.barcode

import android.graphics.Bitmap
import android.graphics.Matrix
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

interface BarcodeScanner : Closeable {
    /** The codes found in image (empty when none); fails once the scanner is closed. */
    fun process(image: InputImage): Task<List<Barcode>>
}

internal class ZxingBarcodeScanner : BarcodeScanner {
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "barcode-scanner").apply { isDaemon = true } }

    override fun process(image: InputImage): Task<List<Barcode>> = Tasks.call(worker) { decode(image) }

    override fun close() {
        worker.shutdown()
    }

    private fun decode(image: InputImage): List<Barcode> {
        val bitmap = upright(image.bitmapInternal, image.rotationDegrees)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        val reader = MultiFormatReader().apply { setHints(mapOf(DecodeHintType.TRY_HARDER to true)) }
        return try {
            listOf(Barcode(reader.decode(BinaryBitmap(HybridBinarizer(source))).text))
        } catch (_: NotFoundException) {
            emptyList()
        }
    }

    private fun upright(bitmap: Bitmap, rotation: Int): Bitmap =
        if (rotation % 360 == 0) bitmap
        else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(rotation.toFloat()) }, true)
}
