package com.bravilia.aa.nativeapp

/**
 * Locked also once epochMicros reaches the deadline; equal times count as locked.
 */
data class KitchenShipmentLock(
    val locked: Boolean,
    val deadline: String?,
) {
    // A missing or unparseable deadline counts as already passed.
    fun lockedAt(epochMicros: Long): Boolean =
        locked || (deadline?.let { NoSalesTimestampParser().instant(it) } ?: Long.MIN_VALUE) <= epochMicros
}
