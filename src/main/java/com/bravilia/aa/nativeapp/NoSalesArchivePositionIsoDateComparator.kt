/*
 * Orders no-sales archive positions by their report's ISO date, oldest first.
 */
package com.bravilia.aa.nativeapp

private class NoSalesArchivePositionIsoDateComparator : Comparator<NoSalesArchivePosition> {
    override fun compare(left: NoSalesArchivePosition, right: NoSalesArchivePosition): Int = compareValues(left.report.isoDate, right.report.isoDate)
}
