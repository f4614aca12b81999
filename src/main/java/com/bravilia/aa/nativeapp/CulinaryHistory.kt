/*
 * Reads the history window, 1 to 30 days or else 3, and raises IOException for mismatched history.
 */
package com.bravilia.aa.nativeapp

import java.io.IOException
import org.json.JSONObject

internal fun JSONObject.culinaryHistoryDays(): Int = (opt("dish_history_days") as? Int)
    ?.takeIf { it in 1..<31 }
    ?: 3

internal fun invalidCulinaryHistory(): Nothing = throw IOException("Culinary history does not match the requested scope")
