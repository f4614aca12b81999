/*
 * Turns a camera photo into a downscaled, correctly oriented JPEG stored under a UUID name,
 * optionally stamped with a name and date box in the top-right corner, and also imports
 * already-encoded JPEGs under the same naming scheme. prepare is the main path: it decodes the
 * image with a power-of-two sample size, caps its longest edge, rotates it, optionally re-encodes
 * it through jpegCopy, watermarks a mutable copy, and writes it to a .partial file that is synced
 * and then renamed. file is the single place that maps a session and id to a path, and both
 * writers depend on its id check. Flags set at construction, plus Flutter shared preferences when
 * reportEvidence is on, decide the sizes, qualities and watermark style.
 */
package com.bravilia.aa.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.text.TextPaint
import android.text.TextUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CulinaryPhotoFiles(
    private val context: Context,
    private val endpoint: String,
    private val folder: String = "culinary/photos",
    private val maximum: Int = 960,
    private val watermark: Boolean = true,
    private val jpegQuality: Int? = null,
    private val noteAttachment: Boolean = false,
    private val reportEvidence: Boolean = false
) {
    /**
     * Returns the new id on success; any failure surfaces as an exception rather than null, and
     * the finally block removes the partial file and recycles every intermediate bitmap.
     */
    suspend fun prepare(session: Session, source: File, at: Date): String? = withContext(Dispatchers.IO) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.path, bounds)
        // With inJustDecodeBounds only the dimensions are read; an unreadable file leaves them
        // non-positive, so it is rejected here.
        val largestSide = maxOf(bounds.outWidth, bounds.outHeight)
        if (largestSide < 1) throw IOException("Culinary camera did not return an image")
        val sourceOptions = BitmapFactory.Options().apply {
            inSampleSize = 1
            // Doubles the sample size while halving still stays at or above maximum. For example,
            // 4000 px with maximum 960 gives 2 (2000), then 4 (1000), and stops before 8 (500), so
            // decoding yields about 1000 px and limitPhotoEdge trims that to 960.
            while (largestSide / (inSampleSize * 2) >= maximum) inSampleSize *= 2
        }
        val id = UUID.randomUUID().toString()
        val output = file(session, id) ?: throw IOException("Invalid Culinary image name")
        val directory = checkNotNull(output.parentFile)
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IOException("Cannot create Culinary image directory")
        }
        // The encoder writes to this sibling file and only a completed, synced file is renamed to
        // the final name, so a crash never leaves a truncated .jpg.
        val partial = File(directory, "$id.partial")
        var scaled: Bitmap? = null
        var oriented: Bitmap? = null
        var scanBitmap: Bitmap? = null
        var encodable: Bitmap? = null
        var initial: Bitmap? = null
        var cleanEvidence: Bitmap? = null
        var watermarked: Bitmap? = null
        return@withContext try {
            initial = BitmapFactory.decodeFile(source.path, sourceOptions)
                ?: throw IOException("Invalid Culinary image")
            scaled = limitPhotoEdge(initial, maximum)
            oriented = Bitmap.createBitmap(
                scaled,
                0,
                0,
                scaled.width,
                scaled.height,
                photoOrientation(source),
                true
            )
            encodable = oriented
            val flutter: Map<String, Any?> = if (reportEvidence) {
                context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).all
            } else emptyMap()
            // Only finite numbers pass the abs check, which keeps NaN and infinities away from
            // roundToInt. The result is clamped to 80..100 and defaults to 80, so 72.6 becomes 80.
            val configuredQuality = (decodeFlutterValue(flutter["flutter.ds_photo_quality"]) as? Number)
                ?.toDouble()?.takeIf { abs(it) <= Double.MAX_VALUE }?.roundToInt()?.coerceIn(80, 100) ?: 80
            // Only an explicit false turns the watermark off; a missing key keeps it on.
            val configuredWatermark = watermark && flutter["flutter.ds_photo_watermark"] != false
            val watermarkName = (if (configuredWatermark) {
                session.profile.fullName
            } else null) ?: ""
            if (reportEvidence) {
                val cleanDimension =
                    (flutter["flutter.ds_photo_max_dimension"] as? String)?.toIntOrNull()
                        ?.takeIf { it in setOf(720, 960, 1280, 1920) } ?: 960
                cleanEvidence = jpegCopy(oriented!!, 75)
                scanBitmap = limitPhotoEdge(cleanEvidence!!, cleanDimension)
                encodable = if (watermarkName.isNotBlank()) {
                    jpegCopy(scanBitmap!!, configuredQuality)
                } else scanBitmap
            } else if (noteAttachment && watermarkName.isNotBlank()) {
                encodable = jpegCopy(oriented!!, 70)
            }
            // The watermark is drawn on an ARGB_8888 mutable copy because decoded or scaled
            // bitmaps may not be mutable.
            watermarked = if (watermarkName.isBlank()) encodable!! else
                encodable!!.copy(Bitmap.Config.ARGB_8888, true)
                    ?: throw IOException("Cannot prepare Culinary image")
            if (watermarkName.isNotBlank()) {
                drawWatermark(watermarked, watermarkName, at)
            }
            FileOutputStream(partial).use {
                // jpegQuality overrides everything; otherwise a watermarked image gets 85, then
                // report evidence uses the configured quality, notes use 70, and the default is
                // 80.
                val encodingQuality = jpegQuality ?: when {
                    watermarkName.isNotBlank() -> 85
                    reportEvidence -> configuredQuality
                    noteAttachment -> 70
                    else -> 80
                }
                if (!watermarked.compress(Bitmap.CompressFormat.JPEG, encodingQuality, it)) {
                    throw IOException("Cannot encode Culinary image")
                }
                it.fd.sync()
            }
            if (!partial.renameTo(output)) throw IOException("Cannot save Culinary image")
            id
        } finally {
            partial.delete()
            listOfNotNull(
                initial,
                scaled,
                oriented,
                cleanEvidence,
                scanBitmap,
                encodable,
                watermarked
            ).distinct().forEach(Bitmap::recycle)
        }
    }

    fun file(session: Session, id: String): File? {
        // Accepts only an id that survives a UUID parse and print unchanged, so path separators,
        // extra text and uppercase forms give null instead of a path.
        if (runCatching { UUID.fromString(id).toString() }.getOrNull() != id) return null
        return File(context.noBackupFilesDir, "$folder/${culinaryScope(endpoint, session)}/$id.jpg")
    }

    fun copyPrepared(session: Session, id: String, source: File): File {
        val output = requireNotNull(file(session, id))
        val directory = checkNotNull(output.parentFile)
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IOException("Cannot create Culinary image directory")
        }
        val size = source.length()
        // Sizes from 32 bytes up to 10 MiB are accepted.
        if (size !in 32L..(10L * 1024 * 1024)) throw IOException("Invalid Culinary image size")
        val partial = File(directory, "$id.partial")
        try {
            source.inputStream().use { input ->
                val m1 = input.read()
                val m2 = input.read()
                val m3 = input.read()
                // The three bytes read here must match a fixed signature; they have already been
                // consumed from the stream, so they are written out again before the rest is
                // copied.
                if (m1 != 0xFF || m2 != 0xD8 || m3 != 0xFF) throw IOException("Invalid Culinary JPEG")
                partial.outputStream().use { temp ->
                    temp.write(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte()))
                    input.copyTo(temp)
                    temp.fd.sync()
                }
            }
            if (!partial.renameTo(output)) throw IOException("Cannot save Culinary image")
        } catch (failure: Throwable) {
            partial.delete()
            throw failure
        }
        partial.delete()
        return output
    }

    private fun drawWatermark(bitmap: Bitmap, name: String, at: Date) {
        val dateFormatter = SimpleDateFormat("dd.MM.yyyy  HH:mm", Locale.ROOT)
        // Note attachments keep the device time zone, while all other images show the time in this
        // fixed zone.
        if (!noteAttachment) dateFormatter.timeZone = TimeZone.getTimeZone("Europe/Moscow")
        val date = dateFormatter.format(at)
        // Text size follows the image width, bounded to 14..44 px. A 960 px image gives 32, so
        // padding is 16, gap 19.2 and radius 11.2.
        val textSize = (bitmap.width / 30f).coerceIn(14f, 44f)
        val padding = textSize * 0.5f
        val gap = textSize * 0.6f
        val radius = textSize * 0.35f
        val verticalGap = textSize * 0.25f
        val textFlags = Paint.ANTI_ALIAS_FLAG or (
            if (noteAttachment) Paint.SUBPIXEL_TEXT_FLAG or Paint.LINEAR_TEXT_FLAG else 0
        )
        val primary = TextPaint(textFlags).apply {
            color = 0xFFFFFFFF.toInt()
            typeface = if (noteAttachment && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Typeface.create(Typeface.DEFAULT, 600, false)
            } else {
                Typeface.create("sans-serif-medium", Typeface.NORMAL)
            }
            this.textSize = textSize
        }
        val secondary = TextPaint(textFlags).apply {
            color = 0xCCFFFFFF.toInt()
            this.textSize = textSize * 0.88f
        }
        val availableName = bitmap.width - padding * 2 - gap * 2
        val primaryLabel = if (noteAttachment) {
            // Note attachments show only the first line of the name without ellipsizing; other
            // modes cut it with an ellipsis to fit inside the padding and gaps.
            name.lineSequence().first()
        } else {
            TextUtils.ellipsize(
                name,
                primary,
                availableName.coerceAtLeast(0f),
                TextUtils.TruncateAt.END
            ).toString()
        }
        val width = maxOf(primary.measureText(primaryLabel), secondary.measureText(date)) + gap * 2
        // Note attachments use line heights and baselines computed from the text size and fixed
        // ratios instead of the paint's font metrics.
        val primaryHeight = if (noteAttachment) {
            (primary.textSize * noteRobotoLineHeight).roundToInt().toFloat()
        } else {
            primary.descent() - primary.ascent()
        }
        val secondaryHeight = if (noteAttachment) {
            (secondary.textSize * noteRobotoLineHeight).roundToInt().toFloat()
        } else {
            secondary.descent() - secondary.ascent()
        }
        val primaryBaseline = if (noteAttachment) primary.textSize * noteRobotoAscent else -primary.ascent()
        val secondaryBaseline = if (noteAttachment) secondary.textSize * noteRobotoAscent else -secondary.ascent()
        val height = primaryHeight + verticalGap + secondaryHeight + gap * 2
        // The box is right-aligned inside the padding, and both text lines are right-aligned
        // within it, one gap from its edge.
        val right = bitmap.width - padding
        val canvas = Canvas(bitmap)
        canvas.drawRoundRect(
            right - width,
            padding,
            right,
            padding + height,
            radius,
            radius,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x99000000.toInt() }
        )
        canvas.drawText(
            primaryLabel,
            right - gap - primary.measureText(primaryLabel),
            padding + gap + primaryBaseline,
            primary
        )
        canvas.drawText(
            date,
            right - gap - secondary.measureText(date),
            padding + gap + primaryHeight + verticalGap + secondaryBaseline,
            secondary
        )
    }
}
