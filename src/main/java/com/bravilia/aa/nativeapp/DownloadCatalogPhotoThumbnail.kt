/*
 * Requests a thumbnail of the photo through the API at the given width and height, using the
 * session, and writes it to a file with a 4 MiB limit.
 */
package com.bravilia.aa.nativeapp

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AuthApi.downloadCatalogPhotoThumbnail(
    source: ArchivePhotoSource,
    edge: Int,
    height: Int,
    current: Session,
    destination: File,
) = withContext(Dispatchers.IO) {
    downloadResource(
        open(
            "noSalesPhoto/thumbnail&url=${archiveEncode(source.uri.toASCIIString())}&w=$edge&h=$height",
            current,
        ),
        destination,
        "image/*",
        4 * 1024 * 1024,
    )
}
