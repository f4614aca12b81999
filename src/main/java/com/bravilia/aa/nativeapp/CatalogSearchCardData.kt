/*
 * Holds one search card's per-store states, fields, ranks, price comparison and optional daily
 * sales; the getters recompute their summaries from the states on each read.
 */
package com.bravilia.aa.nativeapp

data class CatalogSearchCardData(
    val states: List<StockActualizationState>,
    val fields: Set<CatalogStoreField>,
    val ranks: Map<String?, CatalogRank>,
    val comparison: CatalogPriceComparison?,
    val showsDailySales: Boolean = false,
    val dailySales: CatalogDailySales? = null
) {
    fun withoutDailySales(): CatalogSearchCardData = copy(showsDailySales = false, dailySales = null)
    val generalRate: Double? get() = states.catalogAverageRate()
    val generalStock: Double get() = states.sumOf { it.stock ?: 0.0 }
    /**
     * Averages only positive stock days, so 3, 0 and 5 give 4; null when none is positive.
     */
    val generalDays: Double? get() = states.mapNotNull { it.stockDays?.takeIf { value -> value > 0 } }.takeIf { it.isNotEmpty() }?.average()
}
