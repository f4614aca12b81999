/*
 * Callback run when a photo in a comment is tapped. It wraps the ref and file with the comment id
 * and passes them to openPhoto.
 */
package com.bravilia.aa.nativeapp

import java.io.File
import kotlinx.coroutines.CoroutineScope

private class CommentPhotoHandler(
    private val comment: NoteComment,
    private val openProduct: (() -> Unit)?,
    private val scope: CoroutineScope,
    private val model: SessionViewModel,
    private val thread: NoteThread,
) : (String, File) -> Unit {
    override fun invoke(ref: String, file: File) {
        // Product use is allowed only when an openProduct callback was supplied, but the callback
        // itself is never invoked here.
        openPhoto(
            scope = scope,
            model = model,
            thread = thread,
            photo = NotePhotoSelection(ref = ref, source = file, commentId = comment.id),
            canUseProduct = openProduct != null,
        )
    }
}
