package com.bravilia.aa.nativeapp

import org.json.JSONObject

data class NoSalesPositionId(
    val store: String,
    val product: String
) {
    /**
     * Builds a new JSON object with storeCode and productId on each call.
     */
    fun payload(): JSONObject = JSONObject().put("storeCode", store).put("productId", product)
}
