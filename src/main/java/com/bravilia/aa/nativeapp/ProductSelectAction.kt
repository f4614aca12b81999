package com.bravilia.aa.nativeapp

/** Picks [product] from the no-sales catalog list. */
internal class ProductSelectAction(
    private val select: (CatalogProduct) -> Unit,
    private val product: CatalogProduct,
) : () -> Unit {
    override fun invoke() = select(product)
}
