/*
 * Orders report history dates newest first by comparing their ISO strings in reverse.
 */
package com.bravilia.aa.nativeapp

private class ReportHistoryDateIsoDescendingComparator : Comparator<ReportHistoryDate> {
    override fun compare(left: ReportHistoryDate, right: ReportHistoryDate): Int = right.iso.compareTo(left.iso)
}
