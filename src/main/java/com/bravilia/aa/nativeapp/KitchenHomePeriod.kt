/*
 * Holds one period's display time and its optional shipment lock.
 */
package com.bravilia.aa.nativeapp

internal data class KitchenHomePeriod(
    val time: String,
    val lock: KitchenShipmentLock?,
)
