/*
 * Wraps a list of checks; latest returns the last entry and throws when the list is empty.
 */
package com.bravilia.aa.nativeapp

data class NoSalesArchiveTimeline(
    val checks: List<NoSalesArchivePosition>,
) {
    val latest: NoSalesArchivePosition
        get() = checks.last()
}
