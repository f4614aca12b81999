/*
 * Binds one product to choose, so invoking it calls choose with that product.
 */
package com.bravilia.aa.nativeapp

internal class ProductClickAction(
    private val choose: (CatalogProduct) -> Unit,
    private val product: CatalogProduct,
) : () -> Unit {
    override fun invoke() = choose(product)
}
