/*
 * Keeps downloaded files on disk under root, one directory per scope, each named by the SHA-256
 * hex of its path. read looks for a fresh cached copy and, unless offline, downloads into a temp
 * file under one of four transfer permits, validates it, renames it into place and prunes. clear
 * bumps revision so reads begun earlier return null.
 */
package com.bravilia.aa.nativeapp

import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

internal class ScopedPhotoCache(
  private val root: File,
  private val entries: Int = 24,
  private val bytes: Long = 64 * 1024 * 1024,
  private val extension: String = "photo",
  private val maxAgeMillis: Long = Long.MAX_VALUE,
  private val valid: (File) -> Boolean = {
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(it.path, options)
    supportedPhotoDimensions(options.outWidth, options.outHeight)
  },
) {
  // read captures this before switching threads and rechecks it under diskLock, so work racing a
  // clear never writes into or returns from the wiped root.
  @Volatile private var revision = 0L
  private val diskLock = Mutex()
  // Striped locks: reads of the same scope/path pair are serialized.
  private val keyLocks = Array(64) { Mutex() }
  private val transfers = Semaphore(4)
  suspend fun clear() = withContext(Dispatchers.IO) { diskLock.withLock { revision += 1; root.deleteRecursively() } }
  suspend fun read(scope: String, path: String, offline: Boolean, revalidate: Boolean = false, download: suspend (File) -> Unit): File? {
    val requestedRevision = revision
    return withContext(Dispatchers.IO) {
    val dir = File(root, scope)
    val digest = MessageDigest.getInstance("SHA-256").digest(path.encodeToByteArray()).joinToString("") { "%02x".format(it.toInt() and 255) }
    val target = File(dir, "$digest.$extension")
    // floorMod keeps the stripe index within 0 to 63 even when the combined hash is negative.
    keyLocks[Math.floorMod(scope.hashCode() * 31 + path.hashCode(), keyLocks.size)].withLock {
    val cached = diskLock.withLock {
      if (requestedRevision != revision) return@withContext null
      existing(target, revalidate)
    }
    if (cached != null || offline) return@withContext cached
    transfers.withPermit {
      val tmp = diskLock.withLock {
        // Skip downloading when less than 64 MiB of disk space is free.
        if (requestedRevision != revision || (!dir.isDirectory && !dir.mkdirs()) || dir.usableSpace < 64L * 1024 * 1024) return@withContext null
        try { File.createTempFile("photo-", ".partial", dir) } catch (e: IOException) { return@withContext null }
      }
      try {
        download(tmp)
        if (tmp.length() > bytes || !valid(tmp)) return@withContext null
        // The revision check and rename share diskLock with clear; after a successful rename the
        // finally block finds no temp file left to delete.
        diskLock.withLock { if (requestedRevision != revision || !tmp.renameTo(target)) return@withContext null; prune(target) }
        target
      } catch (e: AuthException) { null } catch (e: IOException) { null } finally { tmp.delete() }
    }
    }
    }
  }
  private fun existing(target: File, revalidate: Boolean) = target.takeIf(File::isFile)?.let {
    val now = System.currentTimeMillis()
    // Touching lastModified marks the entry as recently used, which prune treats as newest.
    if (revalidate || now - it.lastModified() > maxAgeMillis) { it.delete(); null } else { it.setLastModified(now); it }
  }
  private fun prune(target: File) {
    // Count starts at 1 for target, so with entries 24 the 23 newest other files can stay and the
    // next one is deleted.
    val now = System.currentTimeMillis(); var total = bytes - target.length(); var count = 1
    root.listFiles().orEmpty().asSequence().filter(File::isDirectory).flatMap { it.listFiles().orEmpty().asSequence() }
      .filter { it.isFile && it.name.endsWith(".$extension") && it != target }.sortedByDescending(File::lastModified).forEach {
        val size = it.length()
        // A file too large for the remaining budget is deleted without reducing total, so smaller
        // older files may still fit.
        if (++count > entries || size > total || now - it.lastModified() > maxAgeMillis) it.delete() else total -= size
      }
  }
}
