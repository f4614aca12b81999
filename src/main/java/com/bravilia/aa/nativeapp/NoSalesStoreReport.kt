package com.bravilia.aa.nativeapp

data class NoSalesStoreReport(
    val code: String,
    val title: String,
    val positions: List<NoSalesOverviewPosition>,
    val timing: NoSalesStoreTiming,
    val rank: Int? = null,
) {
    /**
     * Computed at construction; copy() rebuilds it from the copied positions.
     */
    val stats: ReportStoreStats = noSalesStoreStats(positions)
}
