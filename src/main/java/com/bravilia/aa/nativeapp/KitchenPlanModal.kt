/*
 * Sealed set of two modal states: a bare date picker, or a shipment with its orders.
 */
package com.bravilia.aa.nativeapp

sealed interface KitchenPlanModal {
    data object DatePicker : KitchenPlanModal

    data class Shipment(
        val row: KitchenShipment,
        val orders: List<KitchenOrder>,
    ) : KitchenPlanModal
}
