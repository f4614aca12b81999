/*
 * Derives rate figures for catalog products. catalogAverageRate averages the positive ssr values,
 * or gives null if there are none. catalogRanks groups peers by subgroup2 and, for each group that
 * contains a target, sorts the group by rate for each store. It records 1-based ranks only for
 * target products.
 */
@file:JvmName("CatalogSearchCardDataKt")

package com.bravilia.aa.nativeapp

fun List<StockActualizationState>.catalogAverageRate() =
    mapNotNull { it.ssr?.takeIf { value -> value > 0 } }.takeIf { it.isNotEmpty() }?.average()

fun catalogRanks(peers: List<CatalogProduct>, states: Map<String, List<CatalogRankRate>>, targets: Set<String>, stores: Set<String?>): Map<String, Map<String?, CatalogRank>> {
    val result = mutableMapOf<String, MutableMap<String?, CatalogRank>>()
    peers.groupBy { it.subgroup2 }.values.forEach { group ->
        if (group.any { it.id in targets }) stores.forEach { store ->
            // A null store ranks by the average of all positive rates
            val ranked = group.map { product -> val values = states[product.id].orEmpty(); product to ((if (store != null) values.firstOrNull { it.store == store }?.ssr else values.mapNotNull { it.ssr?.takeIf { value -> value > 0 } }.takeIf { it.isNotEmpty() }?.average()) ?: 0.0) }
                .sortedWith(compareByDescending<Pair<CatalogProduct, Double>> { it.second }.thenBy { it.first.sortName }.thenBy { it.first.id })
            // For example, the second of five peers gets CatalogRank(2, 5).
            ranked.forEachIndexed { index, (product, _) -> if (product.id in targets) result.getOrPut(product.id) { mutableMapOf() }[store] = CatalogRank(index + 1, ranked.size) }
        }
    }
    return result
}
