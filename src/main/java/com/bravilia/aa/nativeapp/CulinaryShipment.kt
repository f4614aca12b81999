package com.bravilia.aa.nativeapp

/**
 * Needs a quantity, then opens if editable, already edited, or preordered above zero.
 */
internal fun CulinaryShipmentBadgeData.opensDialog(): Boolean =
    quantity != null && (editable || editor != null || preorder.signum() > 0)

/** Normalizes a decimal comma and returns the weight only if it has up to six integer and three fraction digits. */
internal fun culinaryShipmentWeight(input: String): String? {
    // E.g. " 1,25 " gives "1.25"; "1234567" gives null.
    val value = input.trim().replace(',', '.')
    return value.takeIf { Regex("[0-9]{1,6}(?:\\.[0-9]{1,3})?").matches(it) }
}
