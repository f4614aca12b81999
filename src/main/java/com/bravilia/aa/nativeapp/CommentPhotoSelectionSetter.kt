/*
 * Records a photo picked from a comment, with its ref, file and comment id, in shared state.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.MutableState
import java.io.File

private class CommentPhotoSelectionSetter(
    private val comment: NoteComment,
    private val photoOptions: MutableState<NotePhotoSelection?>,
) : (String, File) -> Unit {
    override fun invoke(ref: String, file: File) {
        // Each call replaces any earlier selection, and readers of photoOptions recompose.
        photoOptions.value = NotePhotoSelection(reference = ref, file = file, comment = comment.id)
    }
}
