package com.bravilia.aa.nativeapp

/** What the stock actualization screen shows: the stores to choose from and the chosen store's items with their cards. */
data class StockActualizationView(
    val allowsOtherStores: Boolean,
    val stores: List<StockActualizationStore>,
    val items: List<StockActualizationItem>,
    val cards: Map<String, CatalogSearchCardData> = emptyMap(),
)
