/*
 * Refines another product comparator, breaking its ties by id.
 */
package com.bravilia.aa.nativeapp

import kotlin.comparisons.compareValues

class ThenByIdComparator(
    private val previous: Comparator<CatalogProduct>
) : Comparator<CatalogProduct> {
override fun compare(first: CatalogProduct, second: CatalogProduct): Int {
        val primary = previous.compare(first, second)
        if (primary != 0) return primary
        // Distinct ids leave no ties, so the final order is fully determined.
        return compareValues(first.id, second.id)
    }
}
