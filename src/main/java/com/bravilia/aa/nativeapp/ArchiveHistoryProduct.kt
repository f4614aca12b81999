/*
 * Pairs a catalog product with search-card metrics, which default to null.
 */
package com.bravilia.aa.nativeapp

data class ArchiveHistoryProduct(
    val product: CatalogProduct,
    val metrics: CatalogSearchCardData? = null,
)
