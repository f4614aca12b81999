/*
 * Builds a request body with days and either override_grams, when grams is set, or percent.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONObject

internal data class CulinaryMeanChange(val percent: Int?, val grams: Long?, val days: Int) {
    fun payload() = JSONObject().put("days", days).also { body ->
        if (grams == null) body.put("percent", percent) else body.put("override_grams", grams)
    }
}
