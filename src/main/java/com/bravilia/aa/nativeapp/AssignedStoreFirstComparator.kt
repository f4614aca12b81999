/*
 * Sorts stores whose code matches the assigned code ahead of all others.
 */
package com.bravilia.aa.nativeapp

import kotlin.comparisons.compareValues

class AssignedStoreFirstComparator(
    private val assigned: String
) : Comparator<StockActualizationStore> {
override fun compare(first: StockActualizationStore, second: StockActualizationStore): Int {
        // Booleans compare false before true.
        return compareValues(
            first.store.code != assigned,
            second.store.code != assigned
        )
    }
}
