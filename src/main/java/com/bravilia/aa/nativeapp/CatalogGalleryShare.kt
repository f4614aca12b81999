/*
 * Passes a file and this gallery's id to the session model to prepare a share.
 */
package com.bravilia.aa.nativeapp

import java.io.File

internal class CatalogGalleryShare( private val model: SessionViewModel, private val gallery: CatalogProductGallery, ) {
    suspend operator fun invoke(file: File): ArchiveOutput? = model.prepareCatalogGalleryShare(gallery.id, file)
}
