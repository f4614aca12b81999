package com.bravilia.aa.nativeapp

import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Part of the AuthApi class: creating note comments, verified attachment comments and
// store tasks, submitting store task reports, and checking the audio upload and task path
// they rely on. notePhotoUploads, fixtureCall, writeTaskMultipart, writeMultipart,
// invalidResponse and FormUpload are declared in the other parts of the class.

class AuthApi {

    suspend fun createNoteComment(
        current: Session,
        note: String,
        text: String,
        photos: List<ArchiveOutput>,
        audio: File?,
        duration: Double?,
        operation: UUID,
    ): NoteComment {
        // The note id is placed in the URL path, so only 1 to 96 letters, digits, '_' or '-' are
        // accepted. A comment must carry text, photos or audio. Audio and duration must be both
        // given or both absent, and the duration must be finite and non-negative.
        if (!Regex("[A-Za-z0-9_-]{1,96}").matches(note) ||
            (text.isBlank() && photos.isEmpty() && audio == null) ||
            text.length > 16_384 ||
            (audio == null) != (duration == null) ||
            duration?.let { !it.isFinite() || it < 0.0 } == true
        ) invalidResponse()
        val profile = current.profile
        val fields = linkedMapOf(
            "author_id" to profile.id,
            "author_name" to profile.fullName,
            "author_store_name" to (profile.storeCode ?: ""),
            "text" to text,
            "product_id" to "",
            "product_name" to "",
            "audio_duration" to (duration?.toString() ?: ""),
            "operation_id" to operation.toString(),
        )
        val files = notePhotoUploads(photos) + listOfNotNull(noteAudioUpload(audio))
        val json = fixtureCall("/api/notes/$note/comments", current) { connection ->
            writeMultipart(connection, fields, files)
        }
        val root = json.optJSONObject("comment") ?: invalidResponse()
        val comment = NoteComment.read(root, profile.organization, note) ?: invalidResponse()
        // The reply must echo the request. Blank text must come back as null text, with the same
        // photo count, operation id, audio presence and duration.
        if (
            comment.author != profile.id ||
            comment.text != text.ifBlank { null } ||
            comment.media.photos.size != photos.size ||
            root.optString("operation_id") != operation.toString() ||
            (comment.media.audio != null) != (audio != null) ||
            comment.media.seconds != duration
        ) invalidResponse()
        return comment
    }

    suspend fun createVerifiedAttachmentComment(
        current: Session,
        note: String,
        text: String,
        photos: List<ArchiveOutput>,
        audio: File?,
        duration: Double?,
    ): NoteComment = withContext(Dispatchers.IO) {
        // Each call gets a fresh operation id.
        this@AuthApi.createNoteComment(current, note, text, photos, audio, duration, UUID.randomUUID())
    }

    // Accepts a recording of 32 bytes up to 20 MiB inclusive.
    internal fun noteAudioUpload(file: File?): FormUpload? = file?.let {
        val length = it.length()
        if (!it.isFile || length < 32L || length > 20L * 1024L * 1024L) {
            invalidResponse()
        }
        FormUpload(it, "voice.m4a", "audio/mp4", "audio")
    }

    suspend fun createStoreTask(
        current: Session,
        form: StoreTaskCreation,
        images: List<File>,
    ): AssignedStoreTask {
        val fields = form.payload(current) ?: invalidResponse()
        // There must be exactly one file per form photo, and at most 5.
        if (images.size != form.photos.size || images.size > 5) invalidResponse()
        val json = fixtureCall("/api/tasks", current) { writeTaskMultipart(it, fields, images) }
        val root = json.optJSONObject("task") ?: invalidResponse()
        val task = AssignedStoreTask.fromWire(root)
        // The created task must name this user and organization, and exactly the one store,
        // article and executor from the form.
        if (root.optString("created_by") != current.profile.id ||
            root.optString("org_code") != current.profile.organization ||
            task.stores != listOf(form.store?.code) ||
            task.articles != listOf(form.product?.id) ||
            task.executors != listOf(form.executor?.id)
        ) invalidResponse()
        return task
    }

    suspend fun submitStoreTaskReport(
        current: Session,
        id: String,
        store: String,
        articles: List<String>,
        images: List<File>,
        existing: Boolean,
        operation: String,
    ): JSONObject {
        val fields = linkedMapOf(
            "user_id" to current.profile.id,
            "store_code" to store,
            "completed_articles" to JSONArray(articles).toString(),
            "operation_id" to operation,
        ).also {
            // The field is sent only for an existing report and omitted otherwise.
            if (existing) it["update_report"] = "1"
        }
        return fixtureCall("${taskPath(id)}/report", current) {
            writeTaskMultipart(it, fields, images)
        }.optJSONObject("task") ?: invalidResponse()
    }

    private fun taskPath(id: String): String {
        // This keeps the id a single path segment.
        if (!Regex("[A-Za-z0-9_-]{1,96}").matches(id)) invalidResponse()
        return "/api/tasks/$id"
    }

}
