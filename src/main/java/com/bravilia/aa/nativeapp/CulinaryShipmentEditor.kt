package com.bravilia.aa.nativeapp

/** State of an open shipment editor for one product and slot. */
data class CulinaryShipmentEditor(
    val product: String,
    val slot: CulinarySlot,
    val badge: CulinaryShipmentBadgeData,
    val editable: Boolean,
    val saving: Boolean = false,
    val error: Int? = null,
    val responseMessage: String? = null,
    val store: String? = null,
    val day: String? = null,
)
