/*
 * Decodes a store map from JSON into its size, elements and optional background, then derives what
 * drawing and search need. parse indexes elements by array position and validates every rectangle
 * through mapRect. The document computes bounds that also cover the background, a stable draw
 * order with background kinds first, and a text search over interactive elements.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

/** Store map: its size, elements and optional background photo. */
data class StorefrontMapDocument(
    val size: Size,
    val elements: List<StorefrontMapElement>,
    val background: StorefrontMapBackground?,
) {
    /**
     * Union of the map area and the background rect, e.g. size 100x50 with a background spanning
     * (-10,0)-(90,60) gives (-10,0)-(100,60); without a background it is (0,0)-size.
     */
    val bounds: Rect = background?.rect?.let { background ->
        Rect(
            min(0f, background.left),
            min(0f, background.top),
            max(size.width, background.right),
            max(size.height, background.bottom),
        )
    } ?: Rect(Offset.Zero, size)

    /** Background elements are drawn first. */
    val drawingOrder: List<StorefrontMapElement> = elements.sortedBy { !it.kind.background }

    /**
     * Returns the first interactive element, in list order, whose number starts with the query or
     * whose name contains it, ignoring case; a blank query gives null.
     */
    fun find(query: String): StorefrontMapElement? {
        val needle = query.trim().lowercase()
        if (needle.isEmpty()) return null
        return elements.firstOrNull { element ->
            element.kind.interactive && (
                element.number?.startsWith(needle, ignoreCase = true) == true ||
                    element.name.contains(needle, ignoreCase = true)
                )
        }
    }

    companion object {
        /** Decodes a map document from its JSON form. */
        fun parse(source: JSONObject): StorefrontMapDocument {
            val width = source.getDouble("width").toFloat()
            val height = source.getDouble("height").toFloat()
            // NaN, infinite, zero or negative sizes throw IllegalArgumentException.
            require(width.isFinite() && height.isFinite() && width > 0f && height > 0f)
            val array = source.getJSONArray("elements")
            val elements = buildList {
                // Each id is the element's index in the JSON array, so ids follow file order.
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    add(
                        StorefrontMapElement(
                            id = i,
                            number = item.storefrontText("num"),
                            name = item.storefrontText("name").orEmpty(),
                            kind = StorefrontMapKind.fromWire(item.optString("type")),
                            rect = item.mapRect(),
                            shelves = item.storefrontText("shelves")?.toIntOrNull(),
                            length = item.storefrontText("length"),
                            icon = item.storefrontText("icon"),
                        ),
                    )
                }
            }
            // Only the file name after the last slash of the asset path is kept.
            val bg = source.optJSONObject("bg")?.let { item ->
                StorefrontMapBackground(
                    assetName = item.getString("asset").substringAfterLast('/'),
                    rect = item.mapRect(),
                )
            }
            return StorefrontMapDocument(Size(width, height), elements, bg)
        }
    }
}

internal val sectionNumber = Regex("""\d+,\d+""")
private val mapWhitespace = Regex("\\s+")

/**
 * A missing key throws JSONException, and non-finite values or a non-positive width or height
 * throw IllegalArgumentException, while x and y may be negative.
 */
internal fun JSONObject.mapRect(): Rect {
    val x = getDouble("x").toFloat()
    val y = getDouble("y").toFloat()
    val width = getDouble("w").toFloat()
    val height = getDouble("h").toFloat()
    require(
        x.isFinite() && y.isFinite() && width.isFinite() && height.isFinite() &&
            width > 0f && height > 0f
    )
    return Rect(Offset(x, y), Size(width, height))
}

/**
 * Swaps dots for commas, e.g. "3.12" becomes "3,12".
 */
internal fun String.mapNumber(): String = replace('.', ',')

/**
 * Lowercases, trims and collapses each whitespace run to one space, e.g. " Aisle  Ten " becomes
 * "aisle ten".
 */
internal fun String.mapName(): String =
    lowercase().trim().replace(mapWhitespace, " ")
