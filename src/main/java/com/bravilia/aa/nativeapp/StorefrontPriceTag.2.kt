package com.bravilia.aa.nativeapp

import org.json.JSONObject

/**
 * org.json drops a key whose value is null, so that field is absent rather than sent as null.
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
