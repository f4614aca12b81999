/*
 * Sorts reports newest first, because the swapped arguments put larger timestamps earlier.
 */
package com.bravilia.aa.nativeapp

import kotlin.comparisons.compareValues

internal class StorefrontHistoryComparator : Comparator<StorefrontReport> {
    override fun compare(a: StorefrontReport, b: StorefrontReport): Int = compareValues(b.timestamp, a.timestamp)
}
