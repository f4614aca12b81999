/*
 * Refines another store comparator, breaking its ties by count with the larger count first.
 */
package com.bravilia.aa.nativeapp

import kotlin.comparisons.compareValues

class ThenByCountDescendingComparator(
    private val previous: Comparator<StockActualizationStore>
) : Comparator<StockActualizationStore> {
override fun compare(first: StockActualizationStore, second: StockActualizationStore): Int {
        val primary = previous.compare(first, second)
        if (primary != 0) return primary
        // Arguments swapped: count 5 sorts before count 3.
        return compareValues(second.count, first.count)
    }
}
