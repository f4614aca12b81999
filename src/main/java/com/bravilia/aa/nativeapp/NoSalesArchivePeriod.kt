/*
 * Pairs a through string with the archive timelines listed for it.
 */
package com.bravilia.aa.nativeapp

data class NoSalesArchivePeriod(
    val through: String,
    val positions: List<NoSalesArchiveTimeline>,
)
