/*
 * Models the states of a price-tag request and builds its JSON body. Store wraps the Format state,
 * so the product and store list stay available alongside the chosen format and quantity, which the
 * payload function combines with the session profile.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONObject

sealed interface StorefrontPriceTag {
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

/**
 * When the product has no non-blank barcode, firstBarcode is null and org.json's put removes the
 * key, so product_barcode is left out rather than sent as null.
 */
internal fun storefrontPriceTagPayload(
    session: Session,
    product: CatalogProduct,
    store: StoreSnapshot,
    format: StorefrontPriceTagFormat,
    quantity: Int,
): JSONObject = JSONObject()
    .put("product_id", product.id)
    .put("product_barcode", product.firstBarcode)
    .put("product_name", product.name)
    .put("store_code", store.code)
    .put("price_tag_type", format.wireName)
    .put("price_tag_qty", quantity)
    .put("user_id", session.profile.id)
    .put("user_full_name", session.profile.fullName)

/** The first of the product's comma-separated barcodes, or null when it has none. */
internal val CatalogProduct.firstBarcode: String?
    get() = barcode.split(',').map { it.trim() }.firstOrNull { it.isNotEmpty() }
