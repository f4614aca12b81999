/*
 * Downloads a photo through AuthApi into an "archive-photo" folder under root and hands back the
 * file only when its header reads as an image of acceptable size. get runs download on the IO
 * dispatcher and, if the caller is cancelled, deletes a file that was already produced. Each
 * download first deletes cached "image-*.archive" files older than an hour, then writes into a new
 * temp file. Auth and IO failures give null, and a partial file is always deleted before returning
 * or rethrowing.
 */
package com.bravilia.aa.nativeapp

import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ArchivePhotoLoader(
    private val root: File,
    private val api: AuthApi,
) {
    /**
     * The result is deleteRecursively's success flag, and files that get returned earlier live in
     * this folder too.
     */
    suspend fun clear(): Boolean = withContext(Dispatchers.IO) {
        File(root, "archive-photo").deleteRecursively()
    }

    suspend fun get(
        session: Session,
        source: ArchivePhotoSource,
    ): File? {
        // This is set inside the IO block so the catch below can still reach a file whose download
        // completed just before cancellation surfaced.
        var loaded: File? = null
        try {
            return withContext(Dispatchers.IO) {
                download(session, source).also { file -> loaded = file }
            }
        } catch (error: CancellationException) {
            // Drop a photo that finished downloading after the caller was cancelled.
            loaded?.delete()
            throw error
        }
    }

    private suspend fun download(
        session: Session,
        source: ArchivePhotoSource,
    ): File? {
        val directory = File(root, "archive-photo")
        if (!directory.isDirectory && !directory.mkdirs()) return null
        // 3,600,000 ms is one hour, so a file last modified 90 minutes ago is pruned here.
        val expired = System.currentTimeMillis() - 3_600_000
        directory.listFiles { file ->
            file.name.startsWith("image-") && file.name.endsWith(".archive")
        }?.filter { it.lastModified() < expired }?.forEach { it.delete() }
        val file = try {
            // The temp name keeps the "image-" prefix and ".archive" suffix, so later calls'
            // pruning filter matches it.
            File.createTempFile("image-", ".archive", directory)
        } catch (ignored: IOException) {
            return null
        }
        return try {
            api.downloadArchivePhoto(source, session, file)
            // Only the header is decoded. An undecodable file leaves outWidth at -1, which fails
            // the 1..16000 range, as does a 20000-pixel-wide image.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            if (bounds.outWidth !in 1..16000 ||
                bounds.outHeight !in 1..16000 ||
                bounds.outMimeType?.startsWith("image/") != true
            ) {
                file.delete()
                null
            } else {
                file
            }
        } catch (ignored: AuthException) {
            file.delete()
            null
        } catch (ignored: IOException) {
            file.delete()
            null
        } catch (error: Throwable) {
            file.delete()
            throw error
        }
    }
}
