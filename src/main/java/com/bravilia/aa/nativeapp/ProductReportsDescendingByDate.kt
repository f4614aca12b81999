/*
 * Sorts catalog report entries newest first by comparing b's date against a's.
 */
package com.bravilia.aa.nativeapp

import kotlin.comparisons.compareValues

class ProductReportsDescendingByDate : Comparator<CatalogReportEntry> {
    override fun compare(a: CatalogReportEntry, b: CatalogReportEntry): Int {
        return compareValues(b.date, a.date)
    }
}
