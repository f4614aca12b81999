/*
 * Suspending action that asks the model for a shareable output of a thread photo, with an optional
 * comment, and opens it in share mode.
 */
package com.bravilia.aa.nativeapp

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal class NotePhotoShareAction(
    private val model: SessionViewModel,
    private val thread: NoteThread,
    private val ref: String,
    private val comment: String?,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit {
        val output = model.shareNotePhoto(thread.id, ref, comment)
        // The same toast covers a null output from the model and a false result from
        // openArchiveOutput.
        if (output == null || !context.openArchiveOutput(output, share = true)) {
            Toast.makeText(context, R.string.archive_share_error, Toast.LENGTH_SHORT).show()
        }
    }
}
