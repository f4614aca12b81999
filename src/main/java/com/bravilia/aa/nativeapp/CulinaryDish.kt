/*
 * Holds one catalog product with its optional barcode and stock, plus per-slot maps and sets for
 * shipments, history, badges and means that all default to empty.
 */
package com.bravilia.aa.nativeapp

import java.math.BigDecimal

data class CulinaryDish(
    val id: String,
    val name: String,
    val barcode: String?,
    val stock: BigDecimal?,
    val shipments: Map<CulinarySlot, BigDecimal> = emptyMap(),
    val meanRules: Int = 0,
    val stockHistory: Map<CulinarySlot, BigDecimal> = emptyMap(),
    val stockConfirmationExempt: Set<CulinarySlot> = emptySet(),
    val shipmentBadges: Map<CulinarySlot, CulinaryShipmentBadgeData> = emptyMap(),
    val intervalMeans: Map<CulinarySlot, BigDecimal> = emptyMap(),
    val adjustedMeans: Set<CulinarySlot> = emptySet(),
)
