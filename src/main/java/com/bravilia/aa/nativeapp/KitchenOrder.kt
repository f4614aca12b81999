/*
 * Holds one order line with an exact BigDecimal weight and an optional note.
 */
package com.bravilia.aa.nativeapp

import java.math.BigDecimal

data class KitchenOrder(
    val product: String,
    val name: String,
    val store: String,
    val weight: BigDecimal,
    val note: String?,
)
