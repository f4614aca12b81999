/*
 * Describes one comparison field and turns its value in a JSON row into display text, formatted by
 * the field's ValueFormat; a null row or missing key gives an empty string.
 */
package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes
import java.util.Locale
import org.json.JSONObject

internal data class CompareField(
    @param:StringRes val label: Int,
    val key: String,
    val format: ValueFormat = ValueFormat.Text,
    val permission: String? = null
) {
    fun read(row: JSONObject?): String {
        val raw = row?.storefrontText(key).orEmpty()
        val formatted = when (format) {
            ValueFormat.Text -> raw
            ValueFormat.Date -> compareDate(raw, true)
            // Text that isn't a number, or is infinite, NaN or zero, becomes an empty string.
            ValueFormat.Number, ValueFormat.Price -> raw.toDoubleOrNull()
                ?.takeIf { it.isFinite() && it != 0.0 }
                ?.let {
                    // Rounds to two decimals, then drops trailing zeros and the dot: 12.50 gives
                    // 12.5, 3.00 gives 3.
                    val text = String.format(Locale.ROOT, "%.2f", it).trimEnd('0').trimEnd('.')
                    // Only Price adds a space and a currency sign.
                    if (format == ValueFormat.Price) "$text \u20BD" else text
                }.orEmpty()
        }
        return formatted
    }
}
