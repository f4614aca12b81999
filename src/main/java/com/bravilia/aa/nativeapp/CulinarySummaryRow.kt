/*
 * Turns a nullable stock sign and a photo flag into stock, photo and completeness flags for one
 * row.
 */
package com.bravilia.aa.nativeapp

internal data class CulinarySummaryRow(
    val stockSign: Int?,
    val hasPhoto: Boolean,
    val conflict: Boolean = false,
    val floor: Int = 0
) {
    val hasStock: Boolean get() = stockSign != null && stockSign >= 0
    val missingPhoto: Boolean get() = stockSign == 1 && !hasPhoto

    fun complete(slot: CulinarySlot): Boolean =
        when {
            // A conflict makes the row incomplete whatever its stock or photo.
            conflict -> false
            // A sign of 0 completes without a photo, a positive sign needs one, and null or
            // negative never completes.
            slot.stockRequired -> hasStock && (stockSign == 0 || hasPhoto)
            else -> hasPhoto || stockSign == 0
        }
}
