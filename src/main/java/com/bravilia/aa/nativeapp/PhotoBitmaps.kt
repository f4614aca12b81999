/*
 * Decodes a photo file into a Bitmap, checks its size against pixel limits and can shrink it
 * toward a preview size. On API 28 and later ImageDecoder does the decoding, with sampling and
 * optional rescaling. Older releases use BitmapFactory: they read the bounds, build a matrix from
 * EXIF orientation, decode with a sample size, then rotate and scale. sampleSize calls
 * supportedPhotoDimensions, so bad dimensions throw on both paths. Bitmaps made along the way are
 * recycled unless they are the one returned.
 */
package com.bravilia.aa.nativeapp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.RectF
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.IOException
import kotlin.math.max
import kotlin.math.roundToInt

@Throws(IOException::class)
fun decodePhotoBitmap(
    source: File,
    previewEdge: Int? = null,
    maxPixels: Long = 24_000_000L,
    previewWidth: Int? = null,
): Bitmap {
    require(previewWidth == null || previewWidth > 0)
    // A preview request (either limit set) may return an immutable bitmap, while a full decode
    // must come back mutable so it can be edited.
    val limit = previewEdge != null || previewWidth != null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // Height that keeps the aspect ratio when scaling down to previewWidth
        var scaledHeight: Int? = null
        val decoded = ImageDecoder.decodeBitmap(
            ImageDecoder.createSource(source),
        ) { decoder, info, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            decoder.isMutableRequired = !limit
            decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
            val width = info.size.width
            val height = info.size.height
            if (previewWidth != null && width > previewWidth) {
                // For example, a 4000x3000 photo with previewWidth 800 gives 800*3000/4000 = 600.
                scaledHeight = (previewWidth * height / width).coerceAtLeast(1)
            }
            // The sample size only roughly shrinks the decode; the exact previewWidth is reached
            // by the scaling below.
            decoder.setTargetSampleSize(sampleSize(maxPixels, previewWidth, previewEdge, width, height))
        }
        val height = scaledHeight
        if (previewWidth != null && height != null) {
            val scaled = Bitmap.createScaledBitmap(decoded, previewWidth, height, true)
            // createScaledBitmap can return the same instance when the size already matches, so
            // the input is recycled only if it differs.
            if (scaled !== decoded) decoded.recycle()
            return scaled
        }
        return decoded
    }
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(source.path, bounds)
    val orientation = photoOrientation(source)
    // Mapping the rectangle through the orientation matrix gives the displayed size, so a
    // 90-degree rotation turns 4000x3000 into 3000 wide and 4000 high.
    val displayed = RectF(0f, 0f, bounds.outWidth.toFloat(), bounds.outHeight.toFloat())
    orientation.mapRect(displayed)
    val options = BitmapFactory.Options().apply {
        inSampleSize = sampleSize(
            maxPixels,
            previewWidth,
            previewEdge,
            displayed.width().roundToInt(),
            displayed.height().roundToInt(),
        )
        inPreferredConfig = Bitmap.Config.ARGB_8888
        inMutable = !limit
    }
    val source = BitmapFactory.decodeFile(source.path, options) ?: throw IOException("Invalid photo")
    // Here "source" is the decoded bitmap. With no orientation and no width target it is returned
    // as it is.
    if (orientation.isIdentity && previewWidth == null) return source
    val oriented = try {
        Bitmap.createBitmap(source, 0, 0, source.width, source.height, orientation, true)
    } catch (error: Throwable) {
        source.recycle()
        throw error
    }
    return try {
        if (previewWidth != null && oriented.width > previewWidth) Bitmap.createScaledBitmap(
            oriented,
            previewWidth,
            (displayed.height().roundToInt() * previewWidth / displayed.width().roundToInt()).coerceAtLeast(1),
            true,
        ) else if (!limit && !oriented.isMutable) oriented.copy(Bitmap.Config.ARGB_8888, true)
            ?: throw IOException("Photo cannot be edited") else oriented
    } catch (error: Throwable) {
        source.recycle()
        if (oriented !== source) oriented.recycle()
        throw error
    }.also {
        // Whichever of source and oriented is not the returned bitmap is recycled here, so only
        // the result stays alive.
        if (source !== it) source.recycle()
        if (oriented !== source && oriented !== it) oriented.recycle()
    }
}

/**
 * Picks a power-of-two sample so the measured side (width for previewWidth, otherwise the longer
 * side) stays at or above the target. For example, width 4000 with target 800 goes 2000, then
 * 1000, then stops before 500, giving 4. With no target it returns 1 but still validates.
 */
private fun sampleSize(
    maxPixels: Long,
    previewWidth: Int?,
    previewEdge: Int?,
    width: Int,
    height: Int,
): Int {
    if (!supportedPhotoDimensions(width, height, maxPixels)) throw IOException("Invalid photo dimensions")
    var sample = 1
    val target = previewWidth ?: previewEdge ?: return sample
    val size = if (previewWidth != null) width else max(width, height)
    while (size / (sample * 2) >= target) sample *= 2
    return sample
}

/**
 * Builds a matrix that turns the stored pixels upright. A failed EXIF read counts as normal, and
 * values not listed leave the identity matrix.
 */
fun photoOrientation(source: File) = Matrix().apply {
    when (
        runCatching {
            ExifInterface(source.path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
    ) {
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
        ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
        // Transpose and transverse combine a quarter turn with a horizontal mirror applied after
        // it.
        ExifInterface.ORIENTATION_TRANSPOSE -> {
            setRotate(90f)
            postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
        ExifInterface.ORIENTATION_TRANSVERSE -> {
            setRotate(-90f)
            postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(-90f)
    }
}

/**
 * Each side must be 1 to 16000, and the area may not exceed maxPixels. Zero or negative sizes
 * fail, and 6000x4000 exactly meets the default.
 */
fun supportedPhotoDimensions(width: Int, height: Int, maxPixels: Long = 24_000_000L) =
    width in 1..16_000 && height in 1..16_000 && width.toLong() * height <= maxPixels
