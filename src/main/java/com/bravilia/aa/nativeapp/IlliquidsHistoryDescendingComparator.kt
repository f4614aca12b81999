/*
 * Orders timeline pairs by the supplied comparator first; on ties, it computes each pair's latest
 * history quantity from the screen's sales by store and the report date, and the larger quantity
 * comes first.
 */
package com.bravilia.aa.nativeapp

import java.util.Comparator

class IlliquidsHistoryDescendingComparator(
    private val thenByDescending: Comparator<*>,
    private val screen: SessionScreen.IlliquidsHistory,
    private val date: ReportHistoryDate,
) : Comparator<Pair<IlliquidsHistoryTimeline, Double?>> {
    override fun compare(
        a: Pair<IlliquidsHistoryTimeline, Double?>,
        b: Pair<IlliquidsHistoryTimeline, Double?>,
    ): Int {
        val primary = (thenByDescending as Comparator<Pair<IlliquidsHistoryTimeline, Double?>>).compare(a, b)
        if (primary != 0) {
            return primary
        }
        // Ties are broken by the latest history quantity, highest first.
        val aQty = historyQuantity(a.first.latest, screen.salesByStore, date.iso, null)
        val bQty = historyQuantity(b.first.latest, screen.salesByStore, date.iso, null)
        // Passing b before a makes this descending: for example aQty 3 and bQty 5 gives a positive
        // result, so b sorts ahead.
        return compareValues(bQty, aQty)
    }
}
