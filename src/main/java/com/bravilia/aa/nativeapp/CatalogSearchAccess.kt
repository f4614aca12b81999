/*
 * Catalog search permissions; defaults mean no stores or metrics, no restriction, no denial.
 */
package com.bravilia.aa.nativeapp

data class CatalogSearchAccess(
    val stores: List<StoreSnapshot> = emptyList(),
    val restrictedStore: String? = null,
    val denied: Boolean = false,
    val metrics: Set<CatalogStoreField> = emptySet(),
    val showsDailySales: Boolean = false
)
