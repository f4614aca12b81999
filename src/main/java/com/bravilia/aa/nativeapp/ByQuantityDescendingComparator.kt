/*
 * Sorts pairs by the wrapped comparator first; on ties, the timeline with the larger latest
 * archived quantity for the screen's store sales on the report date comes first.
 */
package com.bravilia.aa.nativeapp

class ByQuantityDescendingComparator<T>(
    private val comparator: Comparator<Any?>,
    private val screen: SessionScreen.NoSalesHistory,
    private val date: ReportHistoryDate,
) : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        val comparison = comparator.compare(o1, o2)
        if (comparison != 0) return comparison

        // Ties must compare Pairs whose first element is a NoSalesArchiveTimeline, or these casts
        // throw.
        val leftEntry = (o1 as Pair<*, *>).first as NoSalesArchiveTimeline
        val rightEntry = (o2 as Pair<*, *>).first as NoSalesArchiveTimeline
        val left = leftEntry.latest.quantityInArchive(screen.salesByStore, date.iso, null)
        val right = rightEntry.latest.quantityInArchive(screen.salesByStore, date.iso, null)
        // The arguments are reversed for descending order: quantities 5 and 3 give a negative
        // result, so 5 sorts first.
        return right.compareTo(left)
    }
}
