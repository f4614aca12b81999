/*
 * Keeps the raw from/to text of a range filter and parses it into a CatalogRange, or null when the
 * input cannot be used.
 */
package com.bravilia.aa.nativeapp

import kotlin.text.toDoubleOrNull
import kotlin.text.toIntOrNull

internal data class CatalogRangeDraft(
    val from: String = "",
    val to: String = "",
) {
    /**
     * Stock takes whole numbers only, so "5.5" gives null. Other fields accept a comma as decimal
     * separator, so "1,5" gives 1.5.
     */
    private fun number(field: CatalogRangeField, value: String): Double? {
        if (field == CatalogRangeField.Stock) {
            return value.trim().toIntOrNull()?.toDouble()
        }
        // Infinite and NaN results are dropped.
        return value
            .trim()
            .replace(',', '.')
            .toDoubleOrNull()
            ?.takeIf { it.isFinite() }
    }

    fun parse(field: CatalogRangeField): CatalogRange? {
        val minimum = number(field, from)
        val maximum = number(field, to)
        // Text that fails to parse, or from 10 with to 5, makes the draft invalid. Two blank
        // fields give CatalogRange(null, null), which is not active.
        val invalid = from.isNotBlank() && minimum == null ||
            to.isNotBlank() && maximum == null ||
            minimum != null && maximum != null && minimum > maximum
        return if (invalid) null else CatalogRange(minimum, maximum)
    }
}
