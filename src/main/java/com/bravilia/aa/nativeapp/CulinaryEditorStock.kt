package com.bravilia.aa.nativeapp

import java.math.BigDecimal

/**
 * The pattern also matches input with no digits at all; the conversion below returns null for
 * that.
 */
private val culinaryStockInput = Regex("[0-9]*(?:[.,][0-9]{0,3})?")
private val maximumCulinaryStock = BigDecimal("1000000000")

// Accepts a non-negative decimal below the maximum, with up to three
// fractional digits and either a dot or a comma as separator.
internal fun parseCulinaryStock(input: String): BigDecimal? {
    val value = input.trim()
    if (!culinaryStockInput.matches(value)) return null
    // A comma is treated as the decimal separator, so "1,5" and "1.5" both give 1.5.
    val exact = value.replace(',', '.').toBigDecimalOrNull() ?: return null
    // The upper bound is exclusive: 999999999.999 passes, 1000000000 is rejected.
    return exact.takeIf { it.signum() >= 0 && it < maximumCulinaryStock }
}

/**
 * Confirmation is needed when a positive value is at least five times the slot's reference stock.
 * With reference 2, a value of 10 needs it and 9.999 does not.
 */
internal fun CulinaryEditor.stockNeedsConfirmation(value: BigDecimal?): Boolean {
    if (value == null || value.signum() <= 0) return false
    if (dish.stockConfirmationExempt.contains(control.slot)) return false
    // A draft already waiting for stock confirmation keeps requiring it, whatever the ratio.
    if (draft?.state == CulinaryDraftStatus.ConfirmStock) return true
    val reference = dish.stockHistory[control.slot] ?: initialStock ?: return false
    if (
        reference.signum() <= 0 ||
        value < reference.multiply(BigDecimal.valueOf(5))
    ) {
        return false
    }
    // Keeping the initial stock unchanged needs no confirmation.
    return initialStock?.compareTo(value) != 0
}

/**
 * Draft stock is held as text, so unparsable text gives null rather than the record's stock.
 */
internal val CulinaryEditor.initialStock: BigDecimal?
    get() = if (draft == null) record?.stock else draft.stock?.toBigDecimalOrNull()

internal val CulinaryEditor.photoUrl: String?
    get() = if (draft != null) draft.photo.takeIf { draft.hasPhoto && it.isNotBlank() } else record?.photo
