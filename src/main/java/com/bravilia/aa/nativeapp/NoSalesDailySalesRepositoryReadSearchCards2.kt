package com.bravilia.aa.nativeapp

internal suspend fun NoSalesDailySalesRepository.readSearchCards(
    allowed: Set<String>, eligible: Map<String, CatalogSearchCardData>, scope: String, days: List<ReportSaleDay>,
): Map<String, CatalogDailySales> {
    // Without a sales source for any allowed store there is nothing to read.
    val hasSalesSource = allowed.chunked(100).any { chunk -> dao.hasSalesSource(scope, chunk) }
    if (!hasSalesSource) return emptyMap()

    // Keep only rows from stores that are both on the card and allowed.
    val allowedStoresByProduct = eligible.mapValues { card -> card.value.states.map { it.store }.toSet().intersect(allowed) }
    // Days must not be empty, since last() and first() throw on an empty list; getValue throws for
    // a row whose productId is not eligible.
    val rows = eligible.keys.chunked(100).flatMap { chunk ->
        dao.readProducts(scope, chunk, days.last().key, days.first().key)
    }.filter { allowedStoresByProduct.getValue(it.productId).contains(it.store) }
    val rowsByProduct = rows.groupBy { it.productId }
    // Every eligible article gets an entry, which is empty when no allowed rows remain.
    return eligible.mapValues { (articleId, _) ->
        CatalogDailySales(days, rowsByProduct[articleId].orEmpty().groupBy { it.store }.mapValues { (_, storeRows) -> storeRows.associate { it.day to it.quantity } })
    }
}
