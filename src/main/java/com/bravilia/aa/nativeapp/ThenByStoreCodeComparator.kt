/*
 * Refines another store comparator, breaking its ties by store code ascending.
 */
package com.bravilia.aa.nativeapp

import kotlin.comparisons.compareValues

class ThenByStoreCodeComparator(
    private val previous: Comparator<StockActualizationStore>
) : Comparator<StockActualizationStore> {
override fun compare(first: StockActualizationStore, second: StockActualizationStore): Int {
        val primary = previous.compare(first, second)
        if (primary != 0) return primary
        // Example: tied stores coded B and A sort as A, B.
        return compareValues(first.store.code, second.store.code)
    }
}
