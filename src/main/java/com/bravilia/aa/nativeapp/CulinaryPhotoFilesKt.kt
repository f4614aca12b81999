/*
 * Shared helpers for the photo pipeline: capping a bitmap's longest edge, passing a bitmap through
 * JPEG encoding, and two ratios used to space watermark text.
 */
package com.bravilia.aa.nativeapp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.roundToInt

internal fun limitPhotoEdge(bitmap: Bitmap, maximum: Int): Bitmap {
    val largest = maxOf(bitmap.width, bitmap.height)
    // The input itself is returned when no scaling is needed, so callers may get back the same
    // object.
    if (largest <= maximum) return bitmap
    // A 1920x1080 bitmap with maximum 960 scales by 0.5 to 960x540; each side is kept at 1 px or
    // more.
    val scale = maximum.toFloat() / largest
    return Bitmap.createScaledBitmap(
        bitmap,
        (bitmap.width * scale).roundToInt().coerceAtLeast(1),
        (bitmap.height * scale).roundToInt().coerceAtLeast(1),
        true
    )
}

internal fun jpegCopy(bitmap: Bitmap, quality: Int): Bitmap {
    val encoded = ByteArrayOutputStream()
    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, encoded)) {
        throw IOException("Cannot encode photo")
    }
    // Returns a new bitmap that carries the losses of JPEG encoding at the given quality.
    return BitmapFactory.decodeByteArray(encoded.toByteArray(), 0, encoded.size())
        ?: throw IOException("Cannot decode photo")
}

internal const val noteRobotoLineHeight = 1.31884765625f

internal const val noteRobotoAscent = 1.047851562f
