/*
 * Saves a photo for a note comment: the source file is produced on the IO dispatcher, prepared
 * into note-photo storage, then attached to the on-screen thread as a JPEG. The temporary source
 * file is deleted on every outcome. IO or security failures show an error on the thread, but only
 * while that thread is still displayed.
 */
package com.bravilia.aa.nativeapp

import java.io.File
import java.io.IOException
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NoteCommentPhotoSave(
    private val view: SessionScreen.Notes,
    private val model: SessionViewModel,
    private val thread: NoteThread,
    private val source: () -> File
) {
    suspend fun run() {
        var saved: File? = null
        val session = view.home.session
        try {
            // Runs the file-producing callback off the main thread. The result is kept in saved so
            // the finally block can remove it even if preparing fails.
            val prepared = withContext(Dispatchers.IO) { source() }
            saved = prepared
            val photoName = model.notePhotos.prepare(session, prepared, Date()) ?: throw IOException("The photo cannot be prepared")
            val stored = checkNotNull(model.notePhotos.file(session, photoName))
            val applied = updateThread { updated ->
                updated.copy(
                    photos = updated.photos + ArchiveOutput(stored, "image/jpeg"),
                    commentPhotoError = false
                )
            }
            // The screen moved on: the stored photo is no longer needed.
            if (!applied) {
                withContext(Dispatchers.IO) { stored.delete() }
            }
        } catch (exception: IOException) {
            showFailure()
        } catch (exception: SecurityException) {
            showFailure()
        } finally {
            // Only the source copy is removed here; the stored photo stays unless the screen
            // changed.
            saved?.delete()
        }
    }

    private fun showFailure() {
        updateThread { updated ->
            updated.copy(
                commentPhotoError = false,
                mutationError = R.string.note_photo_failed
            )
        }
    }

    // Applies the change only while the same note thread is still on screen.
    private inline fun updateThread(transform: (NoteThread) -> NoteThread): Boolean {
        val commented = (model.mutableScreen.value as? SessionScreen.Notes)
            ?.takeIf { it.id == view.id } ?: return false
        val updated = commented.thread?.takeIf { it.id == thread.id } ?: return false
        model.mutableScreen.value = commented.copy(thread = transform(updated))
        return true
    }
}
