package com.bravilia.aa.nativeapp

import java.io.File
import java.net.URLEncoder
import org.json.JSONObject

class AuthApi(private val baseUrl: String) {
    /**
     * Only the first page of up to 200 tasks is requested.
     */
    suspend fun assignedStoreTasks(current: Session): JSONObject =
        fixtureCall("/api/tasks?executor_id=${URLEncoder.encode(current.profile.id, "UTF-8")}&page=1&per_page=200", current)

    suspend fun assignedStoreTask(current: Session, id: String): JSONObject =
        fixtureCall(taskPath(id), current).optJSONObject("task") ?: invalidResponse()

    suspend fun taskExecutors(current: Session): List<TaskExecutor> {
        val users = fixtureCall("/api/users", current).optJSONArray("users") ?: invalidResponse()
        return taskCreationExecutors(users, current.profile.organization)
    }

    // Only available against the loopback fixture; a missing or malformed
    // store list fails the whole request.
    suspend fun taskCreationStores(current: Session): List<StoreSnapshot> {
        if (!isLoopbackFixture())
            throw AuthException(AuthFailure.AccessDenied)
        val stores = request("stores/index", session = current).optJSONArray("stores") ?: invalidResponse()
        return taskCreationStores(stores, baseUrl.trimEnd('/'), current.profile)
    }

    suspend fun noteDirectory(current: Session): NoteDirectory {
        if (!isLoopbackFixture())
            throw AuthException(AuthFailure.AccessDenied)
        val stores = taskCreationStores(current)
        val users = request("users/index", session = current).optJSONArray("users") ?: invalidResponse()
        return NoteDirectory(stores, noteRecipients(users, current.profile, stores), emptyList())
    }

    suspend fun legacyNoteFrequentRecipients(current: Session): List<String> {
        // Only AuthException is swallowed, so a failed lookup yields an empty list instead of an
        // error.
        val ranked = try {
            val path = "/api/notes/frequent-recipients?sender_id=" +
                URLEncoder.encode(current.profile.id, "UTF-8") + "&limit=3"
            fixtureCall(path, current).optJSONArray("recipients")
        } catch (ignored: AuthException) {
            null
        }
        val ids = buildList {
            // At most three entries are read; non-object entries or ones without recipient_id are
            // skipped, and duplicates are then dropped, so fewer than three may come back.
            for (index in 0 until minOf(ranked?.length() ?: 0, 3))
                add(ranked?.optJSONObject(index)?.lockId("recipient_id") ?: continue)
        }.distinct()
        return ids
    }

    // Only available against the loopback fixture. The created note must echo
    // the caller's id and organization, the uploaded photo count and the voice
    // upload with its duration; anything else is treated as an invalid response.
    suspend fun createNote(
        current: Session,
        form: NoteCreation,
        directory: NoteDirectory,
        authorStore: String,
        product: NoteProduct,
        snapshot: String,
        audio: File?,
    ): String {
        if (!isLoopbackFixture())
            throw AuthException(AuthFailure.AccessDenied)
        val photos = notePhotoUploads(form.photos)
        // The voice metadata and the audio file must be both present or both absent.
        if ((form.voice == null) != (audio == null)) invalidResponse()
        val voice = noteAudioUpload(audio)
        val fields = form.fields(current.profile, authorStore, product, snapshot, directory)
        val response = fixtureCall("/api/notes/", current) {
            writeMultipart(it, fields, photos + listOfNotNull(voice))
        }
        val note = response.optJSONObject("note") ?: invalidResponse()
        val id = note.storefrontText("id") ?: invalidResponse()
        // A missing photo_urls array compares as null, so it fails even when no photos were sent.
        if (note.storefrontText("author_id") != current.profile.id ||
            note.storefrontText("org_code") != current.profile.organization ||
            note.optJSONArray("photo_urls")?.length() != photos.size
        ) invalidResponse()
        if ((note.storefrontText("audio_url") != null) != (voice != null)) invalidResponse()
        // A missing audio_duration reads as NaN from optDouble, which equals nothing, so a note
        // without it fails.
        if (voice != null && note.optDouble("audio_duration") != form.voice?.duration) invalidResponse()
        return id
    }

    internal fun notePhotoUploads(photos: List<ArchiveOutput>): List<FormUpload> {
        // More than five photos are rejected before any file is examined.
        if (photos.size > 5) invalidResponse()
        return photos.mapIndexed { index, photo ->
            val extension = when (photo.mime) {
                "image/jpeg" -> "jpg"
                "image/png" -> "png"
                "image/webp" -> "webp"
                else -> invalidResponse()
            }
            // Each photo must be between 32 bytes and 20 MiB.
            val length = photo.file.length()
            // Because the range is half-open, 20,971,520 bytes (exactly 20 MiB) is the largest
            // size accepted.
            if (length !in 32L until 20_971_521L) invalidResponse()
            FormUpload(photo.file, "photo-$index.$extension", photo.mime, "photos")
        }
    }
}
