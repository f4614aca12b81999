/*
 * Adapts the model's price tag opener into a function that takes a catalog product.
 */
package com.bravilia.aa.nativeapp

internal class OpenCatalogPriceTagRef(
    private val receiver: SessionViewModel,
) : (CatalogProduct) -> Unit {
    override fun invoke(product: CatalogProduct) {
        receiver.openCatalogPriceTag(product)
    }
}
