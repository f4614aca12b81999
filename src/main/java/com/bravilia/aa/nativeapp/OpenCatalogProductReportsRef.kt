/*
 * Adapts the model's reports opener into a function that takes a catalog product, for use as a
 * callback.
 */
package com.bravilia.aa.nativeapp

internal class OpenCatalogProductReportsRef(
    private val receiver: SessionViewModel,
) : (CatalogProduct) -> Unit {
    override fun invoke(product: CatalogProduct) {
        receiver.openCatalogProductReports(product)
    }
}
