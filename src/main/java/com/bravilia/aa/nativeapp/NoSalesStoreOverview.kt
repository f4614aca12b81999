/*
 * Builds the ordered list of store reports for the no-sales overview from a store directory, then
 * flattens their positions into totals and counts the stores whose stats are complete.
 */
package com.bravilia.aa.nativeapp

class NoSalesStoreOverview(
    directory: List<StoreSnapshot>,
    rowsByStore: Map<String, List<NoSalesOverviewPosition>>,
    timings: Map<String, NoSalesStoreTiming>,
    assigned: String?,
    val today: String,
    reportDates: Map<String, String> = emptyMap(),
) {
    /**
     * Stores with missing or empty rows are dropped, and getValue throws if a kept store has no
     * timing. Ranks are 1-based places in score order, so unranked stores leave gaps: A 5, B 3
     * without sessions and C 1 give ranks 1, none and 3. The display order then puts the assigned
     * store first and unranked stores last.
     */
    val stores: List<NoSalesStoreReport> = directory.mapNotNull { store ->
        rowsByStore[store.code]?.takeIf { it.isNotEmpty() }?.let { positions ->
            NoSalesStoreReport(store.code, store.title, positions, timings.getValue(store.code), hit = store.code == assigned, reportDate = reportDates[store.code])
        }
    }
        .sortedWith(compareByDescending<NoSalesStoreReport> { it.timing.score }.thenBy { it.code })
        // Rank by score only stores that had sessions; the others stay unranked.
        .mapIndexed { index, report -> report.copy(rank = index.takeIf { report.timing.sessions > 0 }?.plus(1)) }
        .sortedWith(
            compareBy<NoSalesStoreReport> { it.code != assigned }
                .thenBy { report: NoSalesStoreReport -> report.rank ?: Int.MAX_VALUE }
                .thenByDescending { report: NoSalesStoreReport -> report.stats.ratio }
                .thenBy(String.CASE_INSENSITIVE_ORDER) { it.title }
                .thenBy { it.code },
        )
    val positions: List<NoSalesOverviewPosition> = stores.flatMap { it.positions }
    val totals: ReportStoreStats = noSalesStoreStats(positions)
    val completedStores: Int = stores.count { it.stats.complete }
}
