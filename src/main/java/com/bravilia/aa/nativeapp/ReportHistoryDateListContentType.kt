/*
 * Turns a per-date content-type lambda into a lookup by index over items; an index out of range
 * throws.
 */
package com.bravilia.aa.nativeapp

class ReportHistoryDateListContentType(
    private val contentType: (ReportHistoryDate) -> Any?,
    private val items: List<ReportHistoryDate>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
