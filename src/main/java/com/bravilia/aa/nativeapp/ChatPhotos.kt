/*
 * Validates chat media returned by the server and copies streams under a byte cap. chatMediaOrigin
 * accepts only a bare HTTPS origin. chatPhotoPath and chatVoicePath reduce a reference to a rooted
 * path and accept it only if it matches the upload path patterns. readChatMediaReceipt parses an
 * upload response and returns the message only when every field matches the pending draft and
 * every media path passes those checks.
 */
package com.bravilia.aa.nativeapp

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import org.json.JSONException
import org.json.JSONObject

const val chatPhotoLimit = 10

private const val maxPickBytes = 32L * 1024L * 1024L
private const val maxJpegBytes = 1024L * 1024L
private const val maxReceiptBytes = 128L * 1024L
internal val jpegType = "image/jpeg".toMediaType()
internal val voiceType = "audio/mp4".toMediaType()
/**
 * One file name under a photo, native-photo or files folder, using only letters, digits,
 * underscore, dot and hyphen, so no nested segments are allowed.
 */
private val chatPhotoPath = Regex(
    "^/uploads/chat/(?:photos|native-photos|files)/[A-Za-z0-9_.-]+$"
)
private val chatVoicePath = Regex(
    "^/uploads/chat/(?:audio|native-audio)/[A-Za-z0-9_.-]+\\.m4a$",
    RegexOption.IGNORE_CASE
)

/**
 * Returns null unless the rooted path fits the pattern; names made only of "." or ".." are
 * rejected separately because dots are legal characters.
 */
internal fun chatPhotoPath(origin: String, reference: String): String? {
    val path = sameOriginPhotoPath(origin, reference)
        ?.let { if (it.startsWith('/')) it else "/$it" }
        ?: return null
    if (!chatPhotoPath.matches(path) ||
        path.substringAfterLast('/') in listOf(".", "..")
    ) return null
    return path
}

/**
 * Voice paths must end in .m4a in an audio folder; case is ignored, so ".M4A" also passes.
 */
internal fun chatVoicePath(origin: String, reference: String): String? {
    val path = sameOriginPhotoPath(origin, reference)
        ?.let { if (it.startsWith('/')) it else "/$it" }
        ?: return null
    return path.takeIf(chatVoicePath::matches)
}

/**
 * Null unless the URL is HTTPS with only "/" as its path and has no query, fragment or
 * credentials.
 */
internal fun chatMediaOrigin(origin: String): HttpUrl? = origin.toHttpUrlOrNull()
    ?.takeIf { it.isHttps && it.encodedPath == "/" && it.query == null && it.fragment == null &&
        it.username.isEmpty() && it.password.isEmpty() }

/**
 * Returns null on any mismatch and throws JSONException when the payload is not a JSON object.
 */
@Throws(JSONException::class)
internal fun readChatMediaReceipt(
    payload: String,
    origin: String,
    profile: Profile,
    draft: PendingChatText
): ChatMessage? {
    val root = JSONObject(payload)
    // Only a boolean true passes; the string "true" does not.
    if (root.opt("success") != true) return null
    // Each organization key that is present must equal the profile's organization; a receipt with
    // neither key passes.
    listOfNotNull(root.opt("org_code"), root.opt("orgCode")).forEach {
        if (it != profile.organization) return null
    }
    val accepted = root.optJSONObject("message") ?: return null
    val acceptedPhotos = accepted.optJSONArray("photos") ?: return null
    if (acceptedPhotos.length() != draft.photoIds.size) return null
    val message = ChatMessage.read(accepted, draft.conversationId) ?: return null
    val paths = message.photos.map { photo -> chatPhotoPath(origin, photo) }
    val voice = draft.voice
    val expectedType = if (voice == null) "image" else "voice"
    // When the draft carries a voice note, the message needs a valid voice path and the same
    // duration. Duplicate photo paths are rejected, so three photos resolving to two paths fail.
    if (
        voice?.let { message.voicePath?.let { path -> chatVoicePath(origin, path) } == null ||
            (message.voiceDuration != it.duration) } == true ||
        message.id != draft.id ||
        message.senderId != profile.id ||
        message.text.orEmpty() != draft.content ||
        message.replyId != draft.replyId ||
        message.type != expectedType ||
        message.removed ||
        paths.size != draft.photoIds.size ||
        paths.any { it == null } ||
        paths.distinct().size != paths.size
    ) return null
    return message
}

/**
 * Throws once the running total exceeds the limit; exactly limit bytes pass. With a limit of 10,
 * chunks of 8 and 4 write 8 bytes and then throw without writing the second chunk.
 */
@Throws(IOException::class)
internal fun InputStream.copyWithin(output: OutputStream, limit: Long) {
    var total = 0L
    val buffer = ByteArray(8192)
    while (true) {
        val count = read(buffer)
        if (count < 0) return
        total += count
        if (total > limit) {
            throw IOException("Photo or receipt exceeds the configured size limit")
        }
        output.write(buffer, 0, count)
    }
}
