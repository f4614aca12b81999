/*
 * Builds a price comparison from stock actualization states. fromStates turns the states into
 * quotes sorted by price. The comparison then measures each quote against the quote whose code
 * equals the selected store, giving null when that store has no quote.
 */
package com.bravilia.aa.nativeapp

import kotlin.math.roundToLong

/**
 * Price quotes of several stores, compared against the quote of the selected store.
 */
data class CatalogPriceComparison(
    val store: String,
    val quotes: List<CatalogPriceQuote>,
) {
    /**
     * Null when the selected store has no quote, which makes delta and percent null as well.
     */
    val selected: CatalogPriceQuote? get() = quotes.firstOrNull { it.code == store }

    val alternatives: List<CatalogPriceQuote>
        get() = quotes.filter { it.code != store && it.inStock }

    fun delta(quote: CatalogPriceQuote): Long? =
        selected?.let { quote.cents - it.cents }

    fun percent(quote: CatalogPriceQuote): Double? {
        val base = selected ?: return null
        // Relative difference to the selected price. For example, 1200 against 1000 cents gives
        // 200 / 1000 * 100 = 20.0, and a cheaper quote gives a negative value.
        return (quote.cents - base.cents).toDouble() / base.cents * 100
    }

    companion object {
        fun fromStates(
            store: String,
            allowedStores: Map<String, String>,
            states: List<StockActualizationState>,
        ): CatalogPriceComparison {
            // Stores absent from allowedStores are skipped. Duplicate codes keep the first state
            // in input order, because distinctBy runs before sorting by cents and then by code.
            val quotes = states.mapNotNull { state ->
                val title = allowedStores[state.store] ?: return@mapNotNull null
                // States without a price yield no quote, and so do amounts that round to 0 cents,
                // such as 0.004.
                val price = state.price ?: return@mapNotNull null
                // Only finite, non-negative amounts that fit into a Long are converted to cents
                val cents = (price * 100)
                    .takeIf { it.isFinite() && it in 0.0..Long.MAX_VALUE.toDouble() }
                    ?.roundToLong()
                    ?.takeIf { it > 0 } ?: return@mapNotNull null
                // Non-finite stock becomes null, so such a quote counts as out of stock.
                val stock = state.stock?.takeIf { it.isFinite() }
                CatalogPriceQuote(state.store, title, cents, stock)
            }.distinctBy { it.code }.sortedWith(compareBy({ it.cents }, { it.code }))
            return CatalogPriceComparison(store, quotes)
        }
    }
}
