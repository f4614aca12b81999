/*
 * Posts a comment with photos, audio or both to a verified note as a multipart request, then
 * checks that the comment the server stored matches what was sent. Inputs are checked before any
 * network work, then the session's organization is validated and the form fields and uploads are
 * built. The status code is mapped to AuthException failures before the JSON envelope is parsed.
 * JSON errors become an invalid response, I/O errors become Unavailable, and the connection is
 * disconnected in every case.
 */
package com.bravilia.aa.nativeapp

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException

internal suspend fun AuthApi.createVerifiedAttachmentComment(
    current: Session, note: String, photos: List<ArchiveOutput>,
    audio: File?, text: String, duration: Double?,
): NoteComment = withContext(Dispatchers.IO) {
    val chatSession = current.chatSession ?: throw AuthException(AuthFailure.AccessDenied)
    // The note id must be a decimal of 1 to 10 digits with no leading zero, so "42" passes and
    // "042" fails.
    if (!note.matches(Regex("[1-9][0-9]{0,9}"))) invalidResponse()
    if (photos.isEmpty() && audio == null) invalidResponse()
    // The limit counts UTF-8 bytes, not characters.
    if (text.encodeToByteArray().size > 65_535) invalidResponse()
    // Audio and duration must be given together, and the duration must be finite and between 0 and
    // 86,400 seconds.
    if ((audio == null) != (duration == null) || duration != null &&
        (!duration.isFinite() || duration < 0 || duration > 86_400)
    ) invalidResponse()
    val profile = current.profile
    OrganizationLock.validateSession(profile.organization)

    val fields = buildMap {
        put("text", text)
        duration?.let { put("audio_duration", it.toString()) }
    }
    val uploads = notePhotoUploads(photos) + listOfNotNull(noteAudioUpload(audio))
    val connection = open(
        URL(baseUrl.trimEnd('/') + "/api/notes/verified/comments/$note"),
        null,
    )
    try {
        connection.setRequestProperty("Authorization", "Bearer $chatSession")
        connection.setRequestProperty("Accept", "application/json")
        writeMultipart(connection, fields, uploads)
        val code = connection.responseCode
        when (code) {
            HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED -> Unit
            HttpURLConnection.HTTP_BAD_REQUEST, HttpURLConnection.HTTP_UNAUTHORIZED,
            HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_NOT_FOUND ->
                throw AuthException(AuthFailure.AccessDenied)
            else -> throw AuthException(AuthFailure.Unavailable)
        }
        val comment = parseEnvelope(connection, 4 * 1024 * 1024, true)
            .optJSONObject("comment") ?: invalidResponse()
        // The stored comment must echo exactly what was submitted.
        NoteComment.read(comment, profile.organization, note, true)
            ?.takeIf {
                // A blank submitted text is expected to come back as null.
                it.author == profile.id && it.text == text.ifBlank { null } &&
                    it.media.photos.size == photos.size &&
                    (it.media.audio != null) == (audio != null) &&
                    it.media.seconds == duration
            } ?: invalidResponse()
    } catch (e: JSONException) {
        invalidResponse()
    } catch (e: IOException) {
        throw AuthException(AuthFailure.Unavailable)
    } finally { connection.disconnect() }
}
