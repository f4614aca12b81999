/*
 * Adds a tie-breaker to a timeline-pair comparator, using the store and product of each timeline's
 * latest entry.
 */
package com.bravilia.aa.nativeapp

import kotlin.Pair
import kotlin.comparisons.compareValues

private class ThenByStoreProduct(private val thenBy: Comparator<Pair<NoSalesArchiveTimeline, *>>) :
    Comparator<Pair<NoSalesArchiveTimeline, *>> {
    override fun compare(a: Pair<NoSalesArchiveTimeline, *>, b: Pair<NoSalesArchiveTimeline, *>): Int {
        val primary = thenBy.compare(a, b)
        // The wrapped comparator's order wins whenever it is not a tie.
        if (primary != 0) return primary
        // These strings compare as text, so for store A, product 10 sorts before product 9.
        val left = "${a.first.latest.report.store}::${a.first.latest.row.productId}"
        val right = "${b.first.latest.report.store}::${b.first.latest.row.productId}"
        return compareValues(left, right)
    }
}
