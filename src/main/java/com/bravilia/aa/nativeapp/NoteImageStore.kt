package com.bravilia.aa.nativeapp

import java.io.File

/** An image shared into the app, copied to a file of its own. */
data class NoteImage(val file: File)

/**
 * Keeps the files of images shared into the app. Images a newer share replaced, and images no
 * note took, are deleted.
 */
class NoteImageStore {
    fun publishSharedImages(previous: SessionViewModel.SharedNoteImages?) {
        deleteSharedNoteImages(previous)
    }

    fun releaseSharedImages(images: List<NoteImage>) {
        images.forEach { it.file.delete() }
    }
}
