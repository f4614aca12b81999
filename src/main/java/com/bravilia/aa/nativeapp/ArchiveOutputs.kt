/*
 * Produces shareable files of three kinds: a downloaded spreadsheet workbook, a copied photo and a
 * downscaled JPEG of a bitmap. All three go through one staging routine that runs on the IO
 * dispatcher. That routine creates the shared directory, prunes it, makes a fresh folder and
 * passes the target file to a writer callback. If the writer returns false or throws an IO or auth
 * error, the file is deleted and the result is null; on cancellation the file is deleted and the
 * exception is rethrown.
 */
package com.bravilia.aa.nativeapp

import android.graphics.Bitmap
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Stages files for sharing. Every output lands in its own randomly named folder
// under the archive-share directory, which is pruned before each new output.
class ArchiveOutputs(
    private val root: File,
    private val api: AuthApi,
) {
    suspend fun clear() = withContext(Dispatchers.IO) {
        File(root, "archive-share").deleteRecursively()
    }

    // Only a downloaded zip that holds the workbook parts counts as a report.
    suspend fun report(session: Session, report: ArchivedReport): ArchiveOutput? {
        // Returns null without staging anything when no archive path can be built from the
        // profile's organization and the report.
        val path = archiveReportPath(session.profile.organization, report) ?: return null
        return stage(
            report.name,
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        ) { file ->
            api.downloadArchivedWorkbook(session, path, file)
            // A download that is not a valid zip throws ZipException, which is an IOException, so
            // stage discards it the same way as a zip missing either entry.
            ZipFile(file).use { zip ->
                zip.getEntry("[Content_Types].xml") != null &&
                    zip.getEntry("xl/workbook.xml") != null
            }
        }
    }

    // The shared name is derived from the detected image type, not from the
    // source file's name.
    suspend fun photo(source: File): ArchiveOutput? {
        val mime = withContext(Dispatchers.IO) { detectedArchiveImageMime(source) } ?: return null
        val name = archivePhotoName(mime)
        return stage(name, mime) { file -> source.copyTo(file); true }
    }

    /**
     * Dividing by density turns pixel size into density-independent size, e.g. 1080x2400 at 3.0
     * gives 360x800; coerceAtLeast(1) stops a tiny image from scaling to zero width or height.
     */
    suspend fun catalogCard(image: Bitmap, density: Float): ArchiveOutput? =
        stage("product-screenshot.jpg", "image/jpeg") { file ->
            val scaled = Bitmap.createScaledBitmap(
                image,
                (image.width / density).toInt().coerceAtLeast(1),
                (image.height / density).toInt().coerceAtLeast(1),
                true,
            )
            file.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 70, it) }
        }

    private suspend fun stage(
        name: String,
        mime: String,
        write: suspend (File) -> Boolean,
    ): ArchiveOutput? {
        // Declared outside withContext so the catch blocks can delete a partly written file.
        var target: File? = null
        try {
            return withContext(Dispatchers.IO) {
                val dir = File(root, "archive-share")
                if (!dir.isDirectory && !dir.mkdirs()) return@withContext null
                pruneExports(dir)
                val folder = File(dir, UUID.randomUUID().toString())
                // The random folder lets two outputs with the same name exist side by side.
                if (!folder.mkdir()) return@withContext null
                val file = File(folder, name)
                target = file
                if (write(file)) {
                    ArchiveOutput(file, mime)
                } else {
                    discard(file)
                    null
                }
            }
        } catch (error: CancellationException) {
            target?.let(::discard)
            // Rethrown so cancellation still reaches the caller after cleanup.
            throw error
        } catch (_: IOException) {
            target?.let(::discard)
            return null
        } catch (_: AuthException) {
            target?.let(::discard)
            return null
        }
    }
}
