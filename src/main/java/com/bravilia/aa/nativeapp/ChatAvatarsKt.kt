package com.bravilia.aa.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The file name is 1 to 160 letters, digits, '_' or '-', with no dots or slashes. Example:
 * "/uploads/avatars/ab_1.PNG" matches, "/uploads/avatars/a/b.png" does not.
 */
private val profilePhotoAddress = Regex(
  "^/uploads/avatars/[A-Za-z0-9_-]{1,160}\\.(?i:jpe?g|png|webp)$",
)

/**
 * Normalizes an avatar reference to a same-origin `/uploads/avatars` path, or
 * `null` when it is not one. Protocol-relative references are rejected.
 */
fun chatAvatarPath(origin: String, reference: String): String? {
  if (reference.startsWith("//")) return null
  val path = (sameOriginPhotoPath(origin, reference) ?: return null)
    .let { if (it.startsWith('/')) it else "/$it" }
  return path.takeIf { profilePhotoAddress.matches(it) }
}

// Loads and decodes a participant's avatar, or null while loading or when it is missing.
@Composable
fun rememberChatAvatar(home: SessionScreen.Home, participant: String?, reference: String?, model: SessionViewModel): ImageBitmap? {
  val session = home.session
  val offline = home.offline
  val avatar by produceState<ImageBitmap?>(null, session, participant, reference, offline) {
    // Clears the previous participant's avatar while the new one loads or when inputs are missing.
    value = null
    val p = participant ?: return@produceState
    val r = reference ?: return@produceState
    val file = model.loadChatAvatar(session, p, r, home.offline)
    value = withContext(Dispatchers.IO) {
      // Decoding runs off the main thread. An unreadable file yields null.
      try { file?.let { decodePhotoBitmap(it, 160).asImageBitmap() } } catch (_: IOException) { null }
    }
  }
  return avatar
}
