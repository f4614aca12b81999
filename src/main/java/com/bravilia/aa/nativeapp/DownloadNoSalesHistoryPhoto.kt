/*
 * Passing true for thumbnail calls the catalog thumbnail download with a fixed 320 argument;
 * otherwise the full archive photo downloads, both using home.session.
 */
package com.bravilia.aa.nativeapp

import java.io.File

/** Downloads one history photo, or its thumbnail, into [destination]. */
internal suspend fun SessionViewModel.downloadNoSalesHistoryPhoto(
    destination: File,
    thumbnail: Boolean,
    home: SessionScreen.Home,
    source: ArchivePhotoSource
) {
    if (thumbnail) {
        api.downloadCatalogPhotoThumbnail(home.session, source, destination, 320)
    } else {
        api.downloadArchivePhoto(source, home.session, destination)
    }
}
