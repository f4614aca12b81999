/*
 * Asks the session model for a note photo's catalog product, passing the photo's id and optional
 * region.
 */
package com.bravilia.aa.nativeapp

import java.util.UUID

internal suspend fun lookupNotePhotoProduct(
    model: SessionViewModel,
    threadId: UUID,
    photo: NotePhotoViewer,
    region: String?,
): CatalogProduct? = model.lookupNotePhotoProduct(threadId, photo.id, region)
