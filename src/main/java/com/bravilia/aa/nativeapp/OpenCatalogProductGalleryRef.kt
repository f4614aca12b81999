/*
 * Adapts the model's gallery opener into a function that takes a catalog product, for use as a
 * callback.
 */
package com.bravilia.aa.nativeapp

internal class OpenCatalogProductGalleryRef(
    private val receiver: SessionViewModel,
) : (CatalogProduct) -> Unit {
    override fun invoke(product: CatalogProduct) {
        receiver.openCatalogProductGallery(product)
    }
}
