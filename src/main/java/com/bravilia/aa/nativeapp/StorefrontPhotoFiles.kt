/*
 * Turns a picked image into a downscaled JPEG with its orientation applied, stored in no-backup
 * storage under a directory derived from the endpoint and session. prepare copies the content URI
 * into a cache temp file with a size cap, resolves the target through file, then hands both to
 * writeJpeg; preserveMigrated reuses writeJpeg for migrated markers. Every write goes to a
 * ".partial" sibling that is synced and then renamed into place. removeOldFinished later prunes
 * day-old JPEGs that are not listed as pending.
 */
package com.bravilia.aa.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.net.Uri
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.math.roundToInt
import kotlin.io.extension
import kotlin.io.nameWithoutExtension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class StorefrontPhotoFiles(
    private val context: Context,
    private val endpoint: String,
) {
    /**
     * Runs on the IO dispatcher; returns once the JPEG is renamed into place, or throws
     * IOException.
     */
    suspend fun prepare(session: Session, source: Uri, id: String) = withContext(Dispatchers.IO) {
        val staging = File(context.cacheDir, "storefront-camera").apply {
            // The second isDirectory check treats a directory created elsewhere between the first
            // check and mkdirs as success.
            if (!isDirectory && !mkdirs() && !isDirectory) {
                throw IOException("Cannot open the photo staging directory")
            }
        }
        // Copying to a real file first lets the bounds pass and the full decode both read from a
        // path.
        val sourceFile = File.createTempFile("source-", ".image", staging)
        try {
            context.contentResolver.openInputStream(source)?.use { input ->
                sourceFile.outputStream().use { output ->
                    val buffer = ByteArray(32 * 1024)
                    var size = 0
                    while (true) {
                        // Lets coroutine cancellation stop the copy between 32 KiB chunks.
                        ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        size += read
                        // The cap is 41,943,040 bytes; the chunk that crosses it is never written.
                        if (size > 40 * 1024 * 1024) {
                            throw IOException("The selected image exceeds the supported file size")
                        }
                        output.write(buffer, 0, read)
                    }
                }
            } ?: throw IOException("Cannot open the selected image")
            // A non-canonical id throws here, after the copy, and the finally block still removes
            // the temp file.
            val destination = file(session, id) ?: throw IOException("Invalid storefront photo identifier")
            checkNotNull(destination.parentFile).apply {
                if (!isDirectory && !mkdirs() && !isDirectory) {
                    throw IOException("Cannot open the storefront photo directory")
                }
            }
            writeJpeg(sourceFile, destination)
        } finally {
            // Runs on success and on every failure, so staged copies do not pile up in the cache.
            sourceFile.delete()
        }
    }

    fun file(session: Session, id: String): File? {
        // Round-tripping through UUID rejects any id that is not already canonical, for example an
        // uppercase UUID, which normalizes to lowercase and no longer matches.
        val normalized = runCatching { UUID.fromString(id).toString() }.getOrNull()
        return if (normalized == id) File(directory(session), "$id.jpg") else null
    }

    fun migratedFile(session: Session, marker: String): File? {
        val id = flutterStorefrontPhotoId(marker) ?: return null
        // Migrated photos live in a "flutter" subfolder, which removeOldFinished does not scan
        // because it only deletes plain files.
        return File(directory(session), "flutter/$id.jpg")
    }

    fun preserveMigrated(session: Session, marker: String, source: File) {
        val destination = migratedFile(session, marker) ?: throw IOException("Invalid migrated photo identifier")
        // An existing file is kept, so repeated calls do not re-encode the same marker.
        if (destination.isFile) return
        checkNotNull(destination.parentFile).apply {
            if (!isDirectory && !mkdirs() && !isDirectory) {
                throw IOException("Cannot open migrated photo directory")
            }
        }
        writeJpeg(source, destination)
    }

    fun removeOldFinished(session: Session, pending: Set<String>) {
        // Cutoff is 86,400,000 ms before now.
        val cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000
        // Pending names are kept at any age; a missing directory makes listFiles return null, so
        // nothing happens.
        directory(session).listFiles { file ->
            file.isFile && file.extension == "jpg" && file.nameWithoutExtension !in pending &&
                file.lastModified() < cutoff
        }?.forEach { it.delete() }
    }

    private fun directory(session: Session): File = File(
        context.noBackupFilesDir,
        "storefront/photos/${culinaryScope(endpoint, session)}",
    )

    private fun writeJpeg(source: File, destination: File) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode reads the size without allocating pixels.
        BitmapFactory.decodeFile(source.path, bounds)
        if (!supportedPhotoDimensions(
                bounds.outWidth,
                bounds.outHeight,
                96_000_000L,
            )
        ) {
            throw IOException("Invalid storefront photo dimensions")
        }
        // Mapping the rectangle through the orientation matrix gives the upright size; a 90-degree
        // turn makes 4000x3000 into 3000x4000.
        val oriented = RectF(
            0f,
            0f,
            bounds.outWidth.toFloat(),
            bounds.outHeight.toFloat(),
        ).also { photoOrientation(source).mapRect(it) }
        // The scale comes from the longer raw side, so 4000x3000 gives 0.4 and 1600x1200, and
        // small images are never enlarged.
        val scale = minOf(1f, 1600f / maxOf(bounds.outWidth, bounds.outHeight))
        // Keeps a very thin image from rounding to zero pixels.
        val targetWidth = (oriented.width() * scale).roundToInt().coerceAtLeast(1)
        val targetHeight = (oriented.height() * scale).roundToInt().coerceAtLeast(1)
        val temporary = File(destination.parentFile, "${destination.name}.partial")
        val decoded = decodePhotoBitmap(
            source,
            maxOf(targetWidth, targetHeight),
            96_000_000L,
        )
        var bitmap = decoded
        try {
            // Reuses the decoded bitmap when it already matches the target, which avoids an extra
            // copy.
            bitmap = if (decoded.width == targetWidth && decoded.height == targetHeight) {
                decoded
            } else {
                Bitmap.createScaledBitmap(decoded, targetWidth, targetHeight, false)
            }
            temporary.outputStream().use { output ->
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 70, output)) {
                    throw IOException("Cannot encode storefront photo")
                }
                // Flushing to disk before the rename keeps a half-written file from appearing
                // under the final name.
                output.fd.sync()
            }
            if (!temporary.renameTo(destination)) {
                throw IOException("Cannot save storefront photo")
            }
        } finally {
            // After a successful rename the partial file is gone, so this only cleans up after
            // failures.
            temporary.delete()
            // The scaled copy is recycled only when it is a separate bitmap, then the decoded one.
            if (bitmap !== decoded) bitmap.recycle()
            decoded.recycle()
        }
    }
}
