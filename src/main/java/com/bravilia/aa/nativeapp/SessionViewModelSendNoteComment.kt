/*
 * Sends a note comment by one of three routes, then merges the result into the thread screen if
 * the user is still on it. Unverified sends call the API with an operation id. Verified text-only
 * comments go to the local note store. Verified comments with attachments use a separate API call.
 * An AuthException leaves an error on the thread and clears or keeps the operation id.
 */
package com.bravilia.aa.nativeapp

import java.util.UUID

internal suspend fun SessionViewModel.sendNoteCommentBody(
    session: Session,
    view: SessionScreen.Notes,
    thread: NoteThread,
    verified: Boolean,
    text: String,
    operation: UUID?,
) {
    // Captured before any suspension so later checks can tell whether the user moved to another
    // screen or thread.
    val expectedId = view.id
    val expectedThreadId = thread.id
    try {
        val voiceId = thread.voice?.id
        val localVoice = voiceId?.let { noteVoice.file(session, it) }
        val created = if (!verified) {
            // The unverified path requires a non-null operation; `!!` throws NullPointerException,
            // which the AuthException handler below does not catch.
            api.createNoteComment(
                session,
                thread.note,
                text,
                thread.photos,
                localVoice,
                thread.voice?.duration,
                operation!!,
            )
        } else if (thread.photos.isEmpty() && thread.voice == null) {
            val store = notesFor(session)
            // A null result becomes AuthFailure.Unavailable and is handled like a failed send.
            val stored = store.createVerifiedTextComment(thread.note, text)
                ?: throw AuthException(AuthFailure.Unavailable)
            stored
        } else {
            api.createVerifiedAttachmentComment(
                session,
                thread.note,
                thread.photos,
                localVoice,
                text,
                thread.voice?.duration,
            )
        }

        // Waits for any running thread load so the screen read next already holds its result.
        noteThreadJob?.join()
        val notes = (mutableScreen.value as? SessionScreen.Notes)?.takeIf { it.id == expectedId }
        val loaded = notes?.thread?.takeIf { it.id == expectedThreadId }
        if (notes != null && loaded != null) {
            mutableScreen.value = notes.copy(
                thread = loaded.copy(
                    comments = (loaded.comments + created)
                        .distinctBy { it.id }
                        .sortedBy { it.id },
                    draft = "",
                    photos = emptyList(),
                    voice = null,
                    sending = false,
                    operation = null,
                ),
            )
            refreshNotes()
        }
        // Runs whether or not the screen still matched.
        discardNoteCommentMedia(thread, this, session)
    } catch (error: AuthException) {
        // A verified send that failed for any reason other than AccessDenied may still have been
        // stored, so the thread is reloaded and shown as unconfirmed.
        val refreshUnconfirmed = verified && error.reason != AuthFailure.AccessDenied
        val current = mutableScreen.value as? SessionScreen.Notes
        if (
            refreshUnconfirmed &&
            current != null &&
            current.id == view.id &&
            current.thread?.id == thread.id
        ) {
            refreshNoteThread()
            noteThreadJob?.join()
        }
        val notes = (mutableScreen.value as? SessionScreen.Notes)?.takeIf { it.id == expectedId }
        val loaded = notes?.thread?.takeIf { it.id == expectedThreadId }
        if (notes != null && loaded != null) {
            mutableScreen.value = notes.copy(
                thread = loaded.copy(
                    sending = false,
                    operation = if (verified || error.reason == AuthFailure.AccessDenied) {
                        null
                    } else {
                        operation
                    },
                    sendError = if (refreshUnconfirmed) R.string.notes_comment_unconfirmed else error.reason.messageResource(),
                ),
            )
        } else {
            // No matching thread is left to hold the draft, so its media is dropped.
            discardNoteCommentMedia(thread, this, session)
        }
    }
}
