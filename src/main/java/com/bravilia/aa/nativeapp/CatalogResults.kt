/*
 * Bundles found products, an optional total and string-keyed search cards.
 */
package com.bravilia.aa.nativeapp

data class CatalogResults(
    val products: List<CatalogProduct>,
    val total: Int? = null,
    val cards: Map<String, CatalogSearchCardData> = emptyMap()
)
