package com.bravilia.aa.nativeapp

/**
 * Single-argument callback that forwards each product to receiver.openCatalogProductGallery.
 */
internal class OpenCatalogProductGalleryRef(
    private val receiver: SessionViewModel,
) : (CatalogProduct) -> Unit {
    override fun invoke(p0: CatalogProduct) {
        receiver.openCatalogProductGallery(p0)
    }
}
