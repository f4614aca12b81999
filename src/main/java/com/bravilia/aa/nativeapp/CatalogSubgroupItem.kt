/*
 * Pairs a product with optional card data and works out the rate it displays.
 */
package com.bravilia.aa.nativeapp

data class CatalogSubgroupItem(
    val product: CatalogProduct,
    val card: CatalogSearchCardData?,
) {
    /**
     * Returns null without a card or without the Ssr field. A null store gives generalRate;
     * otherwise it gives the first matching state's ssr, or null if no state matches.
     */
    fun displayRate(store: String?): Double? = card?.takeIf { CatalogStoreField.Ssr in it.fields }?.let { data ->
        if (store == null) {
            data.generalRate
        } else {
            data.states.firstOrNull { it.store == store }?.ssr
        }
    }
}
