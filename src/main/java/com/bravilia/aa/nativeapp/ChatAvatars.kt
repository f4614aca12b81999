/*
 * Downloads chat participants' avatars and stores them through a ScopedPhotoCache. load checks the
 * reference, resolves it against the media origin, and passes the cache a fetch lambda that
 * streams the response body into the file it is given.
 */
package com.bravilia.aa.nativeapp

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

private const val maxAvatarBytes = 5L * 1024L * 1024L

// Participant avatars, cached per culinary scope under "chat-profiles".
class ChatAvatars(root: File, private val origin: String) {
  private val base = chatMediaOrigin(origin)
  private val cache = ScopedPhotoCache(File(root, "chat-profiles"), 100, 16L * 1024L * 1024L)
  /**
   * Redirects are not followed, so a 3xx response fails the isSuccessful check below.
   */
  private val client by lazy { OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build() }

  suspend fun clear(): Boolean = cache.clear()

  suspend fun load(
    session: Session,
    participant: String?,
    reference: String,
    offline: Boolean,
  ): File? {
    val path = chatAvatarPath(origin, reference) ?: return null
    val url = base?.resolve(path) ?: return null
    // The key joins participant and path with a NUL character.
    return cache.read(culinaryScope(origin, session), participant + "\u0000" + path, offline) { file ->
      client.newCall(Request.Builder().url(url).build()).execute().use { response ->
        if (!response.isSuccessful) throw IOException("Cannot load the contact avatar")
        val source = response.body.source()
        // request returns true only once more than 5 MiB is buffered, so a body of exactly
        // 5,242,880 bytes is written and one of 5,242,881 bytes is rejected.
        if (!source.request(maxAvatarBytes + 1)) {
          FileOutputStream(file).use { stream -> source.inputStream().copyTo(stream) }
        } else {
          throw IOException("Contact avatar is too large")
        }
      }
    }
  }
}
