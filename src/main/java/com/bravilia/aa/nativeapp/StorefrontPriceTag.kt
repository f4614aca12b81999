package com.bravilia.aa.nativeapp

sealed interface StorefrontPriceTag {
    /**
     * A plain class, not an object: two Loading instances never compare equal, so each state
     * change registers.
     */
    class Loading : StorefrontPriceTag

    data class Format(
        val product: CatalogProduct,
        val stores: List<StoreSnapshot>,
    ) : StorefrontPriceTag

    data class Store(
        val options: Format,
        val format: StorefrontPriceTagFormat,
        val quantity: Int,
    ) : StorefrontPriceTag

    class Sending : StorefrontPriceTag

    data class Result(
        val message: Int,
        val label: String? = null,
    ) : StorefrontPriceTag
}
