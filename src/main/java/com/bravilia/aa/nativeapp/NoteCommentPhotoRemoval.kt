/*
 * Deletes a note comment photo's file without checking the result.
 */
package com.bravilia.aa.nativeapp

private class NoteCommentPhotoRemoval(private val photo: ArchiveOutput) {
    fun remove() {
        photo.file.delete()
    }
}
