/*
 * Orders catalog products by ssr, highest first.
 */
package com.bravilia.aa.nativeapp

import kotlin.comparisons.compareValues

class SsrDescendingComparator(
    private val states: Map<String, StockActualizationState>
) : Comparator<CatalogProduct> {
/**
 * Swapped arguments reverse the order.
 */
override fun compare(first: CatalogProduct, second: CatalogProduct): Int =
        compareValues(ssrOf(second), ssrOf(first))

    /**
     * A product with no state counts as 0.0.
     */
    private fun ssrOf(product: CatalogProduct): Double = states[product.id]?.ssr ?: 0.0
}
