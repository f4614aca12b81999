/*
 * Holds a snapshot of session, pending count and shipments; checkedAt defaults to the construction
 * time in epoch milliseconds.
 */
package com.bravilia.aa.nativeapp

internal data class KitchenHomeState(
    val session: Session? = null,
    val pending: Int = 0,
    val shipments: KitchenHomeShipments? = null,
    val checkedAt: Long = System.currentTimeMillis(),
)
