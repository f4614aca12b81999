/*
 * Downloads a catalog photo's source into output, through the thumbnail download when thumbnail is
 * true, otherwise through the archive photo download.
 */
package com.bravilia.aa.nativeapp

import java.io.File

internal suspend fun SessionViewModel.loadCatalogGalleryPhoto(
    thumbnail: Boolean,
    session: Session,
    photo: CatalogProductPhoto,
    output: File,
) {
    if (thumbnail) {
        api.downloadCatalogPhotoThumbnail(session, photo.source, output)
    } else {
        api.downloadArchivePhoto(photo.source, session, output)
    }
}
