/*
 * Suspending callback that opens a media ref for one comment by forwarding to the model with that
 * comment's ids.
 */
package com.bravilia.aa.nativeapp

import java.io.File

internal class CommentMediaOpener(
    private val model: SessionViewModel,
    private val thread: NoteThread,
    private val comment: NoteComment,
) : suspend (String, Boolean) -> File {
    override suspend fun invoke(ref: String, optimize: Boolean): File {
        // The optimize flag passes through to openNoteMedia unchanged.
        return model.openNoteMedia(thread.id, ref, optimize, comment.id)
    }
}
