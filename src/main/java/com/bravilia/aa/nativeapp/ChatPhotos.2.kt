package com.bravilia.aa.nativeapp

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONException

/** Streams private chat photos without retaining the raw picker bytes in memory. */
class ChatPhotos(
    private val context: Context,
    private val origin: String,
    private val voices: ChatVoiceFiles,
) {
    /**
     * Null when the origin yields no chat media endpoint; send then returns Disconnected, and load
     * and loadVoice return null.
     */
    private val base = chatMediaOrigin(origin)
    /**
     * Built on first network use. Redirects are not followed, so a 3xx answer reaches send as an
     * unsuccessful response and becomes Unconfirmed. The 30 second timeout covers the whole call,
     * body included.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(30, TimeUnit.SECONDS)
            .build()
    }
    /**
     * Holds the prepared photos that file, remove and send look up by session and id.
     */
    private val files = CulinaryPhotoFiles(context, origin, "chat/photos", 1_280, false, 70)
    private val cache = ScopedPhotoCache(File(context.cacheDir, "chat-media"))
    private val voiceCache = File(context.cacheDir, "chat-audio")
    private val voiceLock = Mutex()
    /**
     * Clears only the photo cache; voice files under chat-audio are left in place.
     */
    suspend fun clearCache(): Boolean = cache.clear()

    /** Whether the origin yields a chat media endpoint. */
    val available get() = base != null

    fun file(session: Session, id: String): File? = files.file(session, id)

    /** Streams the selected image to the private cache without exposing its bytes to the interface. */
    suspend fun prepare(session: Session, selection: Uri): String = withContext(Dispatchers.IO) {
        // The picked content is first copied to a temporary file in the cache directory, because
        // files.prepare works from a File and not from the Uri.
        val source = File.createTempFile("chat-picked-", ".source", context.cacheDir)
        try {
            context.contentResolver.openInputStream(selection)?.use { input ->
                FileOutputStream(source).use { input.copyWithin(it, 33_554_432L) }
            } ?: throw IOException("Cannot open the selected photo")
            // Throws IllegalStateException when preparation yields no id or the stored file cannot
            // be found, so callers see two failure types besides IOException.
            val id = checkNotNull(files.prepare(session, source, Date()))
            val stored = checkNotNull(file(session, id))
            // The same 1 to 1_048_576 byte range that send checks is enforced here. An empty
            // result or one of 1_048_577 bytes is deleted at once, so no oversized id is ever
            // returned.
            if (stored.length() !in 1..1_048_576) {
                stored.delete()
                throw IOException("Photo exceeds the message size limit")
            }
            id
        } finally {
            // Runs on success and on failure, so the copied source never outlives this call; only
            // the prepared copy remains.
            source.delete()
        }
    }

    /**
     * Ids that resolve to no file are skipped silently.
     */
    suspend fun remove(session: Session, ids: List<String>) = withContext(Dispatchers.IO) {
        ids.forEach { file(session, it)?.delete() }
    }

    /** Sends streamed multipart data from confirmed cache files; photo bytes never become one UI buffer. */
    suspend fun send(session: Session, draft: PendingChatText): ChatTextDelivery = withContext(Dispatchers.IO) {
        // A draft with both a voice note and photos goes to the voice endpoint, and its photos are
        // still attached below.
        val kind = when {
            draft.voice != null -> "voice"
            else -> "photos"
        }
        val endpoint = base?.resolve("/api/chat/verified/$kind") ?: return@withContext ChatTextDelivery.Disconnected
        val token = session.chatSession ?: return@withContext ChatTextDelivery.Disconnected
        // Rejected when there is neither voice nor photo, when there are more than 10 photo ids,
        // or when ids repeat, so ["a", "a"] fails because 1 distinct id differs from 2 entries.
        if ((draft.voice == null && draft.photoIds.isEmpty()) ||
            draft.photoIds.size > 10 ||
            draft.photoIds.distinct().size != draft.photoIds.size
        ) return@withContext ChatTextDelivery.Rejected
        // A voice note must resolve to a file of 1 to 26_214_400 bytes and a duration from 0 to
        // 86_400 seconds, or the whole send is Rejected. Without a voice note the elvis branch
        // simply yields null.
        val voiceFile = draft.voice?.let { voice ->
            voices.file(session, voice.id)
                ?.takeIf { it.isFile && it.length() in 1L until 26_214_401 }
                ?.takeIf { voice.duration in 0.0..86_400.0 }
        } ?: if (draft.voice != null) return@withContext ChatTextDelivery.Rejected else null
        // The non-local return ends send with Rejected at the first missing or out-of-range photo,
        // before any request is built.
        val files = draft.photoIds.map { id ->
            file(session, id)?.takeIf { it.isFile && it.length() in 1..1_048_576 }
                ?: return@withContext ChatTextDelivery.Rejected
        }
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("message_id", draft.id)
            .addFormDataPart("conversation_id", draft.conversationId)
            .addFormDataPart("content", draft.content)
        draft.replyId?.let { body.addFormDataPart("reply_to_id", it) }
        // Part names follow list order, so the third photo is sent as photo-2.jpg.
        files.forEachIndexed { index, file ->
            body.addFormDataPart("photos", "photo-$index.jpg", file.asRequestBody(jpegType))
        }
        val voice = draft.voice
        if (voice != null && voiceFile != null) {
            body.addFormDataPart("audio_duration", voice.duration.toString())
                .addFormDataPart("audio", "voice.m4a", voiceFile.asRequestBody(voiceType))
        }
        val request = Request.Builder()
            .url(endpoint)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .post(body.build())
            .build()
        // A null receipt from readChatMediaReceipt, read or parse errors, and non-listed failure
        // codes all end as Unconfirmed, because the server may still have stored the message.
        val message = try {
            client.newCall(request).execute().use { response ->
                when {
                    // These codes mean the server refused this draft, so it is reported as
                    // Rejected rather than left open for another attempt.
                    response.code in setOf(400, 401, 403, 413, 415, 422) -> return@withContext ChatTextDelivery.Rejected
                    !response.isSuccessful -> return@withContext ChatTextDelivery.Unconfirmed
                }
                val output = ByteArrayOutputStream()
                response.body.byteStream().copyWithin(output, 131_072L)
                readChatMediaReceipt(output.toString(Charsets.UTF_8.name()), origin, session.profile, draft)
            } ?: return@withContext ChatTextDelivery.Unconfirmed
        } catch (_: IOException) {
            return@withContext ChatTextDelivery.Unconfirmed
        } catch (_: JSONException) {
            return@withContext ChatTextDelivery.Unconfirmed
        }
        // zip pairs returned photo ids with the sent files by position and drops any surplus on
        // either side. The filler copies the local file, so no download is needed for a photo that
        // was just sent.
        message.photos.zip(files).forEach { (id, source) ->
            val path = chatPhotoPath(origin, id) ?: return@forEach
            cache.read(culinaryScope(origin, session), path, false) { target ->
                source.copyTo(target, overwrite = true)
            }
        }
        // The voice copy is seeded the same way under the returned path, when the receipt carries
        // one.
        if (voiceFile != null) {
            message.voicePath?.let { path ->
                cacheVoice(session, path, false) { target -> voiceFile.copyTo(target, overwrite = true) }
            }
        }
        ChatTextDelivery.Confirmed(message)
    }

    /** Downloads or returns one bounded chat photo from the scoped cache. */
    suspend fun load(session: Session, reference: String, offline: Boolean): File? {
        val path = chatPhotoPath(origin, reference) ?: return null
        val endpoint = base?.resolve(path) ?: return null
        // The filler runs inside the scoped cache and throws on a non-2xx answer, so a failed
        // download surfaces through cache.read.
        return cache.read(culinaryScope(origin, session), path, offline) { target ->
            client.newCall(Request.Builder().url(endpoint).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Cannot load the chat photo")
                target.outputStream().use { response.body.byteStream().copyWithin(it, 33_554_432L) }
            }
        }
    }

    suspend fun loadVoice(session: Session, reference: String, offline: Boolean): File? {
        val path = chatVoicePath(origin, reference) ?: return null
        val endpoint = base?.resolve(path) ?: return null
        // Uses the same locked cache as send, so a download and a seed for one path cannot
        // interleave.
        return cacheVoice(session, path, offline) { target ->
            client.newCall(Request.Builder().url(endpoint).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Cannot load the voice attachment")
                target.outputStream().use { response.body.byteStream().copyWithin(it, 26_214_400L) }
            }
        }
    }

    /** Stores a voice file under a hashed name and keeps the folder within a 64 MiB budget, dropping the oldest first. */
    private suspend fun cacheVoice(
        session: Session,
        reference: String,
        offline: Boolean,
        download: (File) -> Unit,
    ): File? = voiceLock.withLock {
        withContext(Dispatchers.IO) {
            // The reference is normalised again here, so send can pass a receipt path and
            // loadVoice an already normalised one.
            val path = chatVoicePath(origin, reference) ?: return@withContext null
            val directory = File(voiceCache, culinaryScope(origin, session))
            val digest = MessageDigest.getInstance("SHA-256").digest(path.encodeToByteArray())
            // Hex-encodes the SHA-256 of the path, giving a fixed 64-character name that holds no
            // server path characters.
            val name = digest.joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
            val result = File(directory, "$name.m4a")
            // Refreshing the modification time on a hit makes this file count as recent in the
            // eviction pass below.
            if (result.isFile) { result.setLastModified(System.currentTimeMillis()); return@withContext result }
            // Offline misses return null without creating the directory.
            if (offline || (!directory.isDirectory && !directory.mkdirs())) return@withContext null
            // The partial file sits in the target directory, so the rename below stays inside one
            // folder.
            val partial = try {
                File.createTempFile("voice-", ".partial", directory)
            } catch (_: IOException) { return@withContext null }
            try {
                download(partial)
                // Content that is empty, over 26_214_400 bytes, or not readable by
                // chatAudioDuration is discarded and never renamed into place.
                if (partial.length() !in 1L until 26_214_401 || chatAudioDuration(partial) == null)
                    return@withContext null
                if (!partial.renameTo(result)) return@withContext null
                // The budget starts as 64 MiB minus the new file. Other .m4a files are charged
                // newest first, and each one that drives it below zero is deleted. With a new 10
                // MiB file and others of 30, 20 and 10 MiB, the sums leave 24, then 4, then -6, so
                // only the oldest is removed.
                var available = 64L * 1024 * 1024 - result.length()
                directory.listFiles { candidate -> candidate.name.endsWith(".m4a") && candidate != result }
                    ?.sortedByDescending { it.lastModified() }
                    ?.forEach { candidate ->
                        available -= candidate.length()
                        if (available < 0) candidate.delete()
                    }
                result
            } catch (_: IOException) {
                null
            } finally {
                // After a successful rename the partial name no longer exists, so this delete only
                // cleans up after failures.
                partial.delete()
            }
        }
    }
}
