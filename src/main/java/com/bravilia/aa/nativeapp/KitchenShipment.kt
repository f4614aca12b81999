/*
 * Shipment record: code, store, optional weight, and change history, empty by default.
 */
package com.bravilia.aa.nativeapp

import java.math.BigDecimal

data class KitchenShipment(
    val code: String,
    val store: String,
    val weight: BigDecimal?,
    val history: List<KitchenShipmentChange> = emptyList(),
)
