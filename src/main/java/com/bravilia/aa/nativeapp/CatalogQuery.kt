/*
 * Bundles search text with optional store, sort, filters, subgroup and subgroup rank store
 * settings.
 */
package com.bravilia.aa.nativeapp

data class CatalogQuery(
    val text: String,
    val store: String? = null,
    val restrictedStore: String? = null,
    val sort: CatalogSort? = null,
    val filters: CatalogFilters = CatalogFilters(),
    val subgroup: String? = null,
    val subgroupRankStore: String? = null,
)
