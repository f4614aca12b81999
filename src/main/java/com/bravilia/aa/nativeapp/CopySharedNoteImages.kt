/*
 * Copies at most NOTE_PHOTO_LIMIT shared URIs into files appended to the caller's list.
 */
package com.bravilia.aa.nativeapp

import android.net.Uri
import java.io.File
import java.io.IOException

internal fun SessionViewModel.copySharedNoteImages(
    uris: List<Uri>,
    files: MutableList<File>
) {
    uris.take(NOTE_PHOTO_LIMIT).forEach { uri ->
        try {
            files += copyPickedNotePhoto(uri)
        } catch (_: IOException) {
        } catch (_: SecurityException) {
        }
    }
}
