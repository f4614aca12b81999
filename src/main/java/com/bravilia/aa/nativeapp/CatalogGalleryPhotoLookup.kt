/*
 * Asks the session model for the product behind a photo id, within this gallery and photo.
 */
package com.bravilia.aa.nativeapp

internal class CatalogGalleryPhotoLookup(
    private val model: SessionViewModel,
    private val gallery: CatalogProductGallery,
    private val photo: CatalogProductPhoto,
) {
    suspend operator fun invoke(photoId: String): CatalogProduct? =
        model.lookupCatalogGalleryPhotoProduct(gallery.id, photo, photoId)
}
