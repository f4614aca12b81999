/*
 * Deletes a note thread's photo files and, if present, its voice file.
 */
package com.bravilia.aa.nativeapp

internal fun discardNoteCommentMedia(thread: NoteThread, model: SessionViewModel, session: Session) {
    thread.photos.forEach { it.file.delete() }
    thread.voice?.let { voice ->
        model.noteVoice.file(session, voice.id)?.delete()
    }
}
