package com.bravilia.aa.nativeapp

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import org.json.JSONObject

internal val sectionNumber = Regex("""\d+,\d+""")
private val mapWhitespace = Regex("\\s+")

internal fun JSONObject.mapRect(): Rect {
    val x = getDouble("x").toFloat()
    val y = getDouble("y").toFloat()
    val width = getDouble("w").toFloat()
    val height = getDouble("h").toFloat()
    // Rejects NaN or infinite coordinates and zero or negative sizes by throwing
    // IllegalArgumentException.
    require(
        x.isFinite() && y.isFinite() && width.isFinite() && height.isFinite() &&
            width > 0f && height > 0f
    )
    return Rect(Offset(x, y), Size(width, height))
}

/**
 * Turns "12.3" into "12,3" so numbers compare in the comma form that sectionNumber expects.
 */
internal fun String.mapNumber(): String = replace('.', ',')

/**
 * "  Dairy   Aisle " becomes "dairy aisle".
 */
internal fun String.mapName(): String =
    lowercase().trim().replace(mapWhitespace, " ")
