/*
 * Opens thread-level media by ref through the model, passing null where the comment opener passes
 * a comment id.
 */
package com.bravilia.aa.nativeapp

import java.io.File

internal class ThreadMediaOpener(
    private val model: SessionViewModel,
    private val thread: NoteThread,
) : suspend (String, Boolean) -> File {
    override suspend fun invoke(ref: String, optimize: Boolean): File {
        return model.openNoteMedia(thread.id, ref, optimize, null)
    }
}
