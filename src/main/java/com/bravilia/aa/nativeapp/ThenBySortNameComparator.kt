/*
 * Refines another product comparator, ordering its ties by sortName ascending.
 */
package com.bravilia.aa.nativeapp

import kotlin.comparisons.compareValues

class ThenBySortNameComparator(
    private val previous: Comparator<CatalogProduct>
) : Comparator<CatalogProduct> {
override fun compare(first: CatalogProduct, second: CatalogProduct): Int {
        val primary = previous.compare(first, second)
        // The earlier comparator's nonzero result always decides first.
        if (primary != 0) return primary
        return compareValues(first.sortName, second.sortName)
    }
}
