/*
 * Prepares and hands off files that come from the archive. It checks report download paths,
 * removes temporary export folders, opens or shares an ArchiveOutput through a FileProvider URI,
 * and copies images into the shared Pictures collection through MediaStore. An output's MIME type
 * sets the intent type. For saved images, a header-only decode finds the MIME type, which then
 * sets both the MediaStore type and the file extension.
 */
package com.bravilia.aa.nativeapp

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class ArchiveOutput(val file: File, val mime: String)

internal const val ARCHIVE_XLSX_MIME =
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

/** Returns the server-relative download path of a workbook report, or null when it is not a plain, normalized path under the reports folder. */
internal fun archiveReportPath(organization: String, report: ArchivedReport): String? {
    if (!isArchiveWorkbookName(report.name)) return null
    val raw = report.downloadPath ?: return null
    val uri = runCatching { URI(raw) }.getOrNull() ?: return null
    if (uri.isAbsolute || uri.rawAuthority != null || uri.rawQuery != null || uri.rawFragment != null) return null
    val prefix = if (organization == "pilot") "/uploads/pilot/reports/" else "/uploads/reports/"
    // The decoded path must equal prefix plus name exactly, and normalizing must not change it.
    // With organization "pilot" and name "a.xlsx", only "/uploads/pilot/reports/a.xlsx" is
    // accepted, and "/uploads/pilot/x/../reports/a.xlsx" is rejected.
    if (uri.path != "$prefix${report.name}" || uri.normalize().rawPath != uri.rawPath) return null
    // The raw, still percent-encoded form is returned.
    return uri.rawPath
}

/** Deletes export folders (and the files in them) older than one hour. */
internal fun pruneExports(directory: File) {
    // The cutoff is 3,600,000 ms before now. Only folders last modified before it are removed.
    val cutoff = System.currentTimeMillis() - 60 * 60 * 1000L
    directory.listFiles()
        ?.filter { it.isDirectory && it.lastModified() < cutoff }
        ?.forEach { export ->
            export.listFiles()?.filter { it.isFile }?.forEach { file -> file.delete() }
            export.delete()
        }
}

/**
 * Deletes the file and then its folder. The folder deletion succeeds only if the folder is left
 * empty.
 */
internal fun discard(file: File) {
    file.delete()
    file.parentFile?.delete()
}

/**
 * FileProvider throws IllegalArgumentException when the file is outside its configured paths, and
 * openArchiveOutput catches it.
 */
internal fun Context.archiveOutputUri(output: ArchiveOutput): Uri =
    FileProvider.getUriForFile(this, "${packageName}.culinary.camera", output.file)

internal fun Context.openArchiveOutput(
    output: ArchiveOutput,
    share: Boolean,
    text: String? = null,
): Boolean = try {
    val uri = archiveOutputUri(output)
    val intent = if (share) {
        Intent(Intent.ACTION_SEND)
            .setType(output.mime)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .also { shared -> if (text != null) shared.putExtra(Intent.EXTRA_TEXT, text) }
    } else {
        Intent(Intent.ACTION_VIEW).setDataAndType(uri, output.mime)
    }
    // The URI is also put in ClipData so that the read grant reaches the app picked in the
    // chooser.
    intent.clipData = ClipData.newUri(contentResolver, output.file.name, uri)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    startActivity(Intent.createChooser(intent, null))
    // True means only that the chooser was started. Any listed exception returns false.
    true
} catch (e: ActivityNotFoundException) {
    false
} catch (e: IllegalArgumentException) {
    false
} catch (e: SecurityException) {
    false
}

/** Copies an image into the shared Pictures collection; the pending entry is removed again unless it was completed. */
internal suspend fun Context.saveArchiveImage(source: File): Boolean =
    withContext(Dispatchers.IO) {
        // RELATIVE_PATH and IS_PENDING need API 29, so older versions return false without
        // writing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return@withContext false
        // Unreadable or unsupported images stop here, before any MediaStore row is created.
        val mime = detectedArchiveImageMime(source) ?: return@withContext false
        val resolver = contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, archivePhotoName(mime))
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/Art-Analytics",
            )
            // The entry stays pending, so it is hidden from other apps until IS_PENDING is cleared
            // below.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = try {
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        } catch (e: SecurityException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
        if (uri == null) return@withContext false
        // Drives the cleanup in finally. It becomes true only when clearing the pending flag
        // updates exactly one row.
        var saved = false
        try {
            val written = writeArchiveImage(source, uri)
            if (written) {
                val ready = ContentValues().apply {
                    put(MediaStore.MediaColumns.IS_PENDING, 0)
                }
                saved = resolver.update(uri, ready, null, null) == 1
            }
            saved
        } catch (e: SecurityException) {
            false
        } catch (e: IllegalArgumentException) {
            false
        } finally {
            // On every path that does not succeed, the inserted row is deleted, and errors from
            // that deletion are ignored.
            if (!saved) runCatching { resolver.delete(uri, null, null) }
        }
    }

internal suspend fun Context.writeArchiveImage(source: File, uri: Uri): Boolean =
    withContext(Dispatchers.IO) {
        try {
            // Opens the URI in "w" mode, and a null stream gives false. Caught IO or permission
            // errors also give false.
            contentResolver.openOutputStream(uri, "w")?.use { output ->
                source.inputStream().use { input -> input.copyTo(output) }
                true
            } ?: false
        } catch (e: IOException) {
            false
        } catch (e: SecurityException) {
            false
        }
    }

internal fun detectedArchiveImageMime(file: File): String? {
    // Reads only the header, so no pixels are loaded. outMimeType stays null when the file cannot
    // be decoded.
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, options)
    return options.outMimeType
        ?.takeIf { archiveImageExtensions.containsKey(it) }
}

/**
 * getValue throws for a type missing from the map, so pass only a type returned by
 * detectedArchiveImageMime.
 */
internal fun archivePhotoName(mime: String): String =
    "Art-Analytics-${System.currentTimeMillis()}.${archiveImageExtensions.getValue(mime)}"

/**
 * The keys also serve as the list of accepted image MIME types.
 */
private val archiveImageExtensions = mapOf(
    "image/jpeg" to "jpg",
    "image/png" to "png",
    "image/webp" to "webp",
    "image/gif" to "gif",
    "image/bmp" to "bmp",
)
