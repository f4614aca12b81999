/*
 * Orders pairs by their second value, largest first, by giving compareValues the right pair's
 * value before the left's.
 */
package com.bravilia.aa.nativeapp

import kotlin.comparisons.compareValues
import kotlin.Pair

private class DescendingBySecond<T> : Comparator<Pair<T, Comparable<*>>> {
    override fun compare(
        left: Pair<T, Comparable<*>>,
        right: Pair<T, Comparable<*>>,
    ): Int = compareValues(
        right.second,
        left.second,
    )
}
