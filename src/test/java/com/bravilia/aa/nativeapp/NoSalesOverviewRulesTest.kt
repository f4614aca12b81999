/*
 * Builds one store overview from a store directory, per-store positions, timings, an assigned
 * store, today's date and report dates, then checks the order in which stores and positions come
 * out, the hit flag, each rank, a report date and the position total.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import org.junit.Assert.assertEquals
import org.junit.Test

/** The report's store overview: which stores it lists, in which order, and what "my store" is. */
class NoSalesOverviewRulesTest {
    /**
     * Only the store, product and checkedAt vary; the id follows "ns-store-product".
     */
    private fun row(store: String, product: String, checkedAt: String? = null) = NoSalesWireRow(
        "ns-$store-$product", product, null, "Product $product", store, null, null, null, null,
        "2026-12-16 08:00:00", checkedAt, null, null, null, 1,
    )

    private fun store(code: String, title: String) = StoreSnapshot("api", "demo", "1", code, title)

    private fun timing(score: Double, sessions: Int) = NoSalesStoreTiming(score, sessions, 60, null)

    @Test
    fun ownStoreLeadsRankedStoresFollowAndStoresWithoutPositionsDrop() {
        val overview = NoSalesStoreOverview(
            directory = listOf(store("S01", "Central"), store("S02", "North"), store("S03", "South"), store("S04", "Lake")),
            rowsByStore = mapOf(
                "S01" to listOf(NoSalesOverviewPosition(row("S01", "1"))),
                "S02" to listOf(NoSalesOverviewPosition(row("S02", "1", "2026-12-16 09:00:00"))),
                "S03" to listOf(NoSalesOverviewPosition(row("S03", "1"))),
                "S04" to emptyList(),
            ),
            timings = mapOf("S01" to timing(0.0, 0), "S02" to timing(2.0, 1), "S03" to timing(1.0, 1)),
            assigned = "S03",
            today = "2026-12-16",
            reportDates = mapOf("S02" to "2026-12-15"),
        )
        // Assigned S03 leads, then S02 and S01; S04, with no positions, is dropped.
        assertEquals(listOf("S03", "S02", "S01"), overview.stores.map { it.code })
        assertEquals(listOf(true, false, false), overview.stores.map { it.hit })
        // S02's score 2.0 ranks 1 and S03's 1.0 ranks 2; S01, with zero sessions, gets no rank.
        assertEquals(listOf(2, 1, null), overview.stores.map { it.rank })
        assertEquals("2026-12-15", overview.stores[1].reportDate)
        // One position for each of the three listed stores.
        assertEquals(3, overview.totals.total)
        assertEquals(listOf("S03", "S02", "S01"), overview.positions.map { it.storeCode })
    }
}
