/*
 * Catalog state for a store; defaults start loading with no products, selection or message.
 */
package com.bravilia.aa.nativeapp

data class NoSalesCatalogRoute(
    val store: String,
    val originatingProduct: String,
    val loading: Boolean = true,
    val subgroup: String? = null,
    val products: List<CatalogProduct> = emptyList(),
    val selected: CatalogProduct? = null,
    val message: Int? = null,
)
