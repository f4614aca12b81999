/*
 * Records an actor setting a quantity, with optional time and previous value.
 */
package com.bravilia.aa.nativeapp

import java.math.BigDecimal

data class KitchenShipmentChange(
    val actor: String,
    val at: String?,
    val previous: BigDecimal?,
    val quantity: BigDecimal,
)
