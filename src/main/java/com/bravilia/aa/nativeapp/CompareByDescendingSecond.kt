/*
 * Orders pairs by their second value, largest first, by passing the arguments to compareValues
 * swapped.
 */
package com.bravilia.aa.nativeapp

import kotlin.comparisons.compareValues
import kotlin.Pair

private class CompareByDescendingSecond<T> : Comparator<Pair<T, Comparable<*>?>> {
    override fun compare(a: Pair<T, Comparable<*>?>, b: Pair<T, Comparable<*>?>): Int {
        val right = b.second
        val left = a.second
        // Because of the swap, a null second value sorts after every non-null one.
        return compareValues(right, left)
    }
}
