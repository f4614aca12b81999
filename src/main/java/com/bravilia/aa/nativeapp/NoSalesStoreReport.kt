package com.bravilia.aa.nativeapp

data class NoSalesStoreReport(
    val code: String,
    val title: String,
    val positions: List<NoSalesOverviewPosition>,
    val timing: NoSalesStoreTiming,
    val rank: Int? = null,
    /** The assigned store of the signed-in user ("my store"). */
    val hit: Boolean = false,
    /** The store's last report date, as the account socket told it. */
    val reportDate: String? = null,
) {
    /**
     * Computed at construction; copy() rebuilds it from the copied positions.
     */
    val stats: ReportStoreStats = noSalesStoreStats(positions)
}
