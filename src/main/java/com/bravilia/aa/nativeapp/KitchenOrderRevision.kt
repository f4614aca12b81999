/*
 * Records one change to an order quantity; delta and changedAt may be null, while reason and actor
 * are required.
 */
package com.bravilia.aa.nativeapp

import java.math.BigDecimal

internal data class KitchenOrderRevision(
    val quantity: BigDecimal,
    val delta: BigDecimal?,
    val reason: String,
    val actor: String,
    val changedAt: String?,
)
