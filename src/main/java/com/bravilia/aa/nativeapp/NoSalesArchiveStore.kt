/*
 * Holds one store's code, title, stats, archived positions and photo rows.
 */
package com.bravilia.aa.nativeapp

data class NoSalesArchiveStore(
    val code: String,
    val title: String,
    val stats: ReportStoreStats,
    val positions: List<NoSalesArchivePosition>,
    val photoRows: List<NoSalesArchivePosition>,
)
