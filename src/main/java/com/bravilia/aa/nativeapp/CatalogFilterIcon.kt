/*
 * Maps range fields and facets to a glyph character and a tint for filter labels. Both mappings
 * are exhaustive when expressions, so a new enum constant will not compile until it is given an
 * icon.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.Color

internal data class CatalogFilterIcon(val symbol: Char, val tint: Color)

/** The label glyph of a range filter. */
internal fun CatalogRangeField.icon(): CatalogFilterIcon = when (this) {
    CatalogRangeField.Price -> CatalogFilterIcon('\uF48D', Color(0xFFF97316))
    CatalogRangeField.Stock -> CatalogFilterIcon('\uF5CB', Color(0xFF22C55E))
    CatalogRangeField.Markup -> CatalogFilterIcon('\uF3FE', Color(0xFF3B82F6))
    CatalogRangeField.Ssr -> CatalogFilterIcon('\uF4BE', Color(0xFFEF4444))
}

/** The label glyph of a facet filter. */
internal fun icon(facet: CatalogFacet): CatalogFilterIcon = when (facet) {
    CatalogFacet.Category -> CatalogFilterIcon('\uF425', Color(0xFF0EA5E9))
    // Both subgroup facets share the same glyph and tint.
    CatalogFacet.Subgroup1, CatalogFacet.Subgroup2 -> CatalogFilterIcon('\uF3D3', Color(0xFF8B5CF6))
    CatalogFacet.Manager -> CatalogFilterIcon('\uF419', Color(0xFFF59E0B))
    CatalogFacet.Status -> CatalogFilterIcon('\uF3FD', Color(0xFF22C55E))
}
