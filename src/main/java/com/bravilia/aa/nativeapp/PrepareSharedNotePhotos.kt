/*
 * Turns each shared image file into a prepared note photo and appends its path as a JPEG output to
 * the caller's list.
 */
package com.bravilia.aa.nativeapp

import java.io.IOException
import java.util.Date

internal suspend fun SessionViewModel.prepareSharedNotePhotos(
    images: SessionViewModel.SharedNoteImages,
    session: Session,
    prepared: MutableList<ArchiveOutput>,
) {
    for (file in images.files) {
        try {
            // A null result from prepare or from the path lookup means that file adds nothing.
            val uri = notePhotos.prepare(session, file, Date()) ?: continue
            notePhotos.file(session, uri)?.let { path ->
                prepared += ArchiveOutput(path, "image/jpeg")
            }
        } catch (e: IOException) {
            // A photo that cannot be prepared is skipped
            continue
        }
    }
}
