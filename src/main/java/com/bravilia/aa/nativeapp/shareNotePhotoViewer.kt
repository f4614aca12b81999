/*
 * Hands a viewer photo's id and file to the session model for sharing.
 */
package com.bravilia.aa.nativeapp

import java.io.File
import java.util.UUID

internal suspend fun shareNotePhotoViewer(
    model: SessionViewModel,
    threadId: UUID,
    photo: NotePhotoViewer,
    file: File,
): ArchiveOutput? = model.shareNoteViewerPhoto(threadId, photo.id, file)
