/*
 * Picks report rows per store, keeping one row per position: the row with the latest createdAt.
 * currentRows and productsAwaitingOtherStores both narrow rows through latestReportRows.
 * rankedStoreRows then sorts the currentRows result. latestChecked instead scans every row by its
 * checkedAt time.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

internal data class NoSalesReport(
    val rows: List<NoSalesWireRow>,
    val activeProducts: Map<String, NoSalesProduct>?,
) {
    /**
     * Checked rows come first, but only if pinChecked is set, the product is not awaiting other
     * stores and checkedAt is non-null. Next comes ascending sortOrder, with unlisted ids last,
     * then descending ssr, with a missing product counting as 0.0. The sort is stable, so ties
     * keep position order.
     */
    fun rankedStoreRows(
        store: String,
        awaitingOtherStores: Set<String>,
        pinChecked: Boolean = true,
        sortOrder: Map<String, Int> = emptyMap(),
        checkedAt: (NoSalesWireRow) -> String? = { row -> row.checkedAt },
    ): List<NoSalesWireRow> = currentRows(store).sortedWith(
        compareByDescending<NoSalesWireRow> { row ->
            pinChecked &&
                row.productId !in awaitingOtherStores &&
                checkedAt(row) != null
        }
            .thenBy { row -> sortOrder[row.productId] ?: Int.MAX_VALUE }
            .thenByDescending { row -> activeProducts?.get(row.productId)?.ssr ?: 0.0 },
    )

    /**
     * Gives product ids whose latest row at another store is unchecked and not among
     * checkedDraftIds. A null activePairs makes contains yield null, and null != false keeps the
     * row.
     */
    fun productsAwaitingOtherStores(
        store: String,
        activePairs: Set<NoSalesPositionId>?,
        checkedDraftIds: Set<String>,
    ): Set<String> = latestReportRows(
        rows.asSequence().filter { row ->
            row.storeCode != store &&
                activePairs?.contains(row.positionId) != false
        },
    ).filter { row ->
        row.checkedAt == null && row.id !in checkedDraftIds
    }.mapTo(LinkedHashSet(), NoSalesWireRow::productId)

    /**
     * Rows whose checkedAt does not parse are skipped, so the result is null when no row for this
     * store and article parses.
     */
    fun latestChecked(
        store: String,
        article: String,
    ): NoSalesWireRow? {
        val parser = NoSalesTimestampParser()
        return rows.asSequence()
            .filter { row -> row.storeCode == store && row.productId == article }
            .mapNotNull { row -> parser.instant(row.checkedAt, true)?.let { row to it } }
            .maxByOrNull { it.second }
            ?.first
    }

    /**
     * A null set, either passed or from null activeProducts, lets every product of the store
     * through.
     */
    fun currentRows(
        store: String,
        activeProductIds: Set<String>? = activeProducts?.keys,
    ): List<NoSalesWireRow> = latestReportRows(
        rows.asSequence().filter { row ->
            row.storeCode == store &&
                activeProductIds?.contains(row.productId) != false
        },
    )

    private fun latestReportRows(candidates: Sequence<NoSalesWireRow>): List<NoSalesWireRow> {
        val parser = NoSalesTimestampParser()
        val latestByPosition = LinkedHashMap<NoSalesPositionId, Pair<NoSalesWireRow, Long?>>()
        candidates.forEach { row ->
            val instant = parser.instant(row.createdAt)
            val key = row.positionId
            val current = latestByPosition[key]
            val currentInstant = current?.second
            // A null createdAt instant never replaces a parsed one. A parsed instant replaces a
            // null one or an earlier one.
            when {
                current == null -> latestByPosition[key] = row to instant
                // Equal instants, including both null, keep the row with the lexically larger
                // checkedAt, where null counts as empty text.
                instant == currentInstant ->
                    if ((row.checkedAt ?: "") > (current.first.checkedAt ?: "")) {
                        latestByPosition[key] = row to instant
                    }
                instant != null && (
                    currentInstant == null ||
                        instant > currentInstant
                    ) -> latestByPosition[key] = row to instant
            }
        }
        // Order follows each position's first appearance, even after its row was replaced.
        return latestByPosition.values.map { it.first }
    }
}
