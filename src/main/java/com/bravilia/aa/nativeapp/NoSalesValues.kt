/*
 * Checks a NoSalesChoice against allowed ranges and stock, returning validated values, or null
 * when any field fails.
 */
package com.bravilia.aa.nativeapp

data class NoSalesValues(
    val showcase: Int,
    val priceTag: Int,
    val availability: Int?,
    val quantity: Long?,
    val exclusionEdit: String? = null,
    val print: NoSalesPrint? = null,
) {
    companion object {
        fun validate(choice: NoSalesChoice, stock: Double?): NoSalesValues? {
            val cabinet = choice.showcase?.takeIf { it in 0..3 } ?: return null
            val kiosk = choice.priceTag?.takeIf { it in 0..1 } ?: return null
            // Availability is read only for showcase 0 or 3. A blank value gives null, but a
            // negative or non-numeric value rejects the whole choice.
            val storage = if (cabinet == 0 || cabinet == 3) {
                choice.availability.trim().takeIf(String::isNotEmpty)?.let { text ->
                    text.toIntOrNull()?.takeIf { it >= 0 } ?: return null
                }
            } else {
                null
            }
            val inventory = choice.quantity.trim().takeIf(String::isNotEmpty)?.let { text ->
                text.toLongOrNull()?.takeIf { it in 0..Int.MAX_VALUE && it <= (stock ?: 0.0) } ?: return null
            }
            if (!choice.exclusionEdit.isNullOrEmpty() && !choice.exclusionEdit.isIlliquidsDay()) return null
            // A print requires priceTag 0 and a print quantity of at least 1.
            choice.print?.let { if (kiosk != 0 || it.quantity < 1) return null }
            return NoSalesValues(cabinet, kiosk, storage, inventory, choice.exclusionEdit, choice.print)
        }
    }
}
