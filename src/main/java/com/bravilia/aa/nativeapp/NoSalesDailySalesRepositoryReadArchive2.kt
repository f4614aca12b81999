package com.bravilia.aa.nativeapp

internal suspend fun NoSalesDailySalesRepository.readArchive(
    scope: String, storesWithAccess: List<String>, articlePages: List<List<String>>, from: String, days: List<ReportSaleDay>,
): Map<String, NoSalesDailySales> {
    // Stores with archived sales are looked up 50 at a time; every article page is then read per store chunk.
    val archiveStores = storesWithAccess.chunked(50).flatMap { chunk -> dao.archiveStoresWithSales(scope, chunk) }
    // Found stores are chunked again, so each product query carries at most 50 stores, however
    // many lookups returned them.
    val rows = archiveStores.chunked(50).flatMap { storeChunk ->
        articlePages.flatMap { page -> dao.readArchiveProducts(scope, storeChunk, page, from) }
    }
    // Rows for stores outside archiveStores are dropped; a repeated product and day keeps the last
    // quantity.
    val rowsByStore = rows.groupBy { it.store }
    // Every archive store gets an entry, even when none of its rows were read.
    return archiveStores.associateWith { store ->
        NoSalesDailySales(days, rowsByStore[store].orEmpty().groupBy { it.productId }.mapValues { (_, productRows) -> productRows.associate { it.day to it.quantity } })
    }
}
