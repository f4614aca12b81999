package com.bravilia.aa.nativeapp

import java.math.BigDecimal

/**
 * One decoded row of a Culinary pre-order.
 *
 * [due] is the local schedule formatted as `dd.MM.yyyy HH:mm`, while [dueMillis] holds the same
 * moment as epoch milliseconds.
 */
data class CulinaryPreorder(
    val id: String,
    val product: String,
    val store: String,
    val weight: BigDecimal,
    val due: String,
    val cancelled: Boolean,
    /** True when the shipment status requires an extra delivery. */
    val additionalDelivery: Boolean,
    val creator: String?,
    val note: String?,
    val productId: String,
    val storeCode: String,
    val creatorId: String?,
    val version: Int?,
    val dueMillis: Long,
)
