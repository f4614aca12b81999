/*
 * Orders no-sales archive stores by title, using case-sensitive string comparison.
 */
package com.bravilia.aa.nativeapp

private class NoSalesArchiveStoreTitleComparator : Comparator<NoSalesArchiveStore> {
    override fun compare(left: NoSalesArchiveStore, right: NoSalesArchiveStore): Int = left.title.compareTo(right.title)
}
