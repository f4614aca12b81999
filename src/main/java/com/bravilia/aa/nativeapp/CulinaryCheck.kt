/*
 * Immutable record of one product's check in a slot, holding stock, photo, version and capture
 * data, plus pending and no-delivery flags.
 */
package com.bravilia.aa.nativeapp

import java.math.BigDecimal

data class CulinaryCheck(
    val product: String,
    val slot: CulinarySlot,
    val stock: BigDecimal?,
    val photo: String?,
    val version: Int?,
    val operation: String?,
    val capturedAt: Long?,
    val thumbnail: String? = null,
    val entry: String? = null,
    val author: String? = null,
    val localPhoto: String? = null,
    val pending: Boolean = false,
    val noDelivery: Boolean = false,
) {
    val hasPhoto: Boolean get() = photo != null
    /**
     * True only when no-delivery is set and no version, stock or photo was recorded.
     */
    val noDeliveryOnly: Boolean get() = noDelivery && version == null && stock == null && photo == null
}
