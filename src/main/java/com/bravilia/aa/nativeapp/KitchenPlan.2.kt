package com.bravilia.aa.nativeapp

import java.io.IOException
import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

internal fun invalidPlan(): Nothing = throw IOException("Kitchen data does not match the requested plan")

internal fun JSONObject.required(name: String) = culinaryText(this, name) ?: invalidPlan()

internal fun JSONObject.weight(): BigDecimal = culinaryStock(this, "quantity_kg") ?: invalidPlan()

internal fun JSONObject.optionalWeight(name: String): BigDecimal? {
    // A missing key or JSON null gives null, but a present value that fails to parse throws.
    if (isNull(name)) return null
    return culinaryStock(this, name) ?: invalidPlan()
}

fun <T> JSONObject.rows(name: String, limit: Int, parse: (JSONObject) -> T): List<T> {
    val array: JSONArray = optJSONArray(name) ?: invalidPlan()
    // The limit is inclusive, and a missing array or a non-object element also throws.
    if (array.length() > limit) invalidPlan()
    return List(array.length()) { index ->
        parse(array.optJSONObject(index) ?: invalidPlan())
    }
}
