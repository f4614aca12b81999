package com.bravilia.aa.nativeapp

/**
 * One product's per-store stock rows with the catalog fields the user may see, store titles by
 * code, and whether other stores and daily sales are visible.
 */
data class CatalogStoreDetails(
    val stores: List<StockActualizationState>,
    val fields: List<CatalogStoreField>,
    val directory: Map<String, String>,
    val allStores: Boolean,
    val showsDailySales: Boolean,
)
