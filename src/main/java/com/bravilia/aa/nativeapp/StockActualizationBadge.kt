/*
 * Splits a label such as "12,50 (today)" into a quantity and its bracketed suffix, then shortens
 * the quantity.
 */
package com.bravilia.aa.nativeapp

import java.math.RoundingMode
import kotlin.math.abs

data class StockActualizationBadge(val quantity: String, val date: String?) {
    companion object {
        private val receipt = Regex("""^([0-9.,]+)\s*\((.+)\)$""")

        fun parse(text: String): StockActualizationBadge {
            val matched = receipt.matchEntire(text)
            val rawQuantity = matched?.groupValues?.get(1) ?: text
            val date = matched?.groupValues?.get(2)
            // Comma separators are accepted. Text that does not parse is returned as it stands,
            // together with any suffix.
            val value = rawQuantity.replace(',', '.').toBigDecimalOrNull()
                ?: return StockActualizationBadge(rawQuantity, date)
            val scale = value.scale()
            // Extreme scales, or values beyond Double range, keep the raw text. For example,
            // "12,50" becomes 12.50, whose stripped scale of 1 gives "12.5", while "7.00" strips
            // to scale 0 and gives "7".
            if (scale in -300..300 && abs(value.toDouble()) <= Double.MAX_VALUE) {
                // Целые значения без дробной части, остальные — с одним знаком после запятой.
                val formatted = value.setScale(
                    if (value.stripTrailingZeros().scale() <= 0) 0 else 1,
                    RoundingMode.HALF_UP,
                ).toPlainString()
                return StockActualizationBadge(formatted, date)
            }
            return StockActualizationBadge(rawQuantity, date)
        }
    }
}
