/*
 * Runs note-comment creation on the IO dispatcher, passing along every argument plus a freshly
 * generated random UUID.
 */
package com.bravilia.aa.nativeapp

import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AuthApi {

    suspend fun createVerifiedAttachmentComment(
        current: Session,
        note: String,
        text: String,
        photos: List<ArchiveOutput>,
        audio: File?,
        duration: Double?,
    ): NoteComment = withContext(Dispatchers.IO) {
        // Each call, retries included, draws a new UUID rather than reusing one.
        this@AuthApi.createNoteComment(current, note, text, photos, audio, duration, UUID.randomUUID())
    }

}
