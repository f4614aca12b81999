/*
 * Holds an immutable snapshot of one dish: its weights as BigDecimal, shipments, lock and change
 * state, and trial fields that default to null. Change it with copy().
 */
package com.bravilia.aa.nativeapp

import java.math.BigDecimal

data class KitchenDish(
    val id: String,
    val name: String,
    val weight: BigDecimal,
    val weightBase: BigDecimal,
    val shipments: List<KitchenShipment>,
    val shipmentEdited: Boolean,
    val shipmentLock: KitchenShipmentLock?,
    val locked: Boolean,
    val change: KitchenWeightChange?,
    val approved: KitchenWeightChange?,
    val orderHistoryChanged: Boolean = false,
    val trial: CulinaryTrialWeightData? = null,
    val trialStores: Map<String, BigDecimal?>? = null
)
