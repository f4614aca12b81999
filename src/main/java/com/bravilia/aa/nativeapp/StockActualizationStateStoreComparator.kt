/*
 * Orders stock actualization states by their store value, ascending.
 */
package com.bravilia.aa.nativeapp

import kotlin.comparisons.compareValues

class StockActualizationStateStoreComparator : Comparator<StockActualizationState> {
override fun compare(first: StockActualizationState, second: StockActualizationState): Int {
        // compareValues ranks null before any value.
        return compareValues(first.store, second.store)
    }
}
