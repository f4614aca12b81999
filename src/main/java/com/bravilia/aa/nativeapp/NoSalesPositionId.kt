package com.bravilia.aa.nativeapp

import org.json.JSONObject

// Serializable: the report's lazy list keys its rows by position, and a key must fit in a Bundle.
data class NoSalesPositionId(
    val store: String,
    val product: String
) : java.io.Serializable {
    /**
     * Builds a new JSON object with storeCode and productId on each call.
     */
    fun payload(): JSONObject = JSONObject().put("storeCode", store).put("productId", product)
}
