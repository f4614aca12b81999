/*
 * Holds one product's shipment weights, edit state and lock state for a tile badge, and converts
 * it to and from a JSON row. read builds an instance from a row, and wire writes it back under the
 * same keys, so a read-then-wire round trip keeps the key names. lockedNow hands the lock flag and
 * lock time to KitchenShipmentLock.
 */
package com.bravilia.aa.nativeapp

import java.math.BigDecimal
import org.json.JSONObject

/** Shipment weights, edit state and lock state shown on a tile badge. */
data class CulinaryShipmentBadgeData(
    val quantity: BigDecimal?,
    val preorder: BigDecimal,
    val included: BigDecimal,
    val initial: BigDecimal?,
    val calculatedAt: String?,
    val editor: String?,
    val editedAt: String?,
    val locked: Boolean,
    val lockAt: String?,
    val editable: Boolean,
    val trial: CulinaryTrialWeightData? = null,
    val explicitlyReadOnly: Boolean = false,
) {
    /**
     * The current time is scaled from milliseconds to microseconds before the check, so 1,000 ms
     * is passed as 1,000,000.
     */
    fun lockedNow(): Boolean = KitchenShipmentLock(locked, lockAt).lockedAt(System.currentTimeMillis() * 1000)

    fun wire(): JSONObject = JSONObject()
        .put("quantity_kg", quantity)
        .put("preorder_kg", preorder)
        .put("shipment_preorder_kg", included)
        .put("initial_kg", initial)
        .put("initial_calculated_at", calculatedAt)
        .put("editor", editor)
        .put("edited_at", editedAt)
        .put("locked", locked)
        .put("lock_at", lockAt)
        .apply {
            // The editable key is written when it is true or when the source row held an explicit
            // false, so a row that lacked the key still lacks it after a round trip.
            if (editable || explicitlyReadOnly) put("editable", editable)
            // A trial with no quantity writes JSON NULL, which keeps the shadow key present
            // instead of dropping it.
            trial?.let { put("shadow_quantity_kg", it.quantity ?: JSONObject.NULL) }
        }

    companion object {
        fun read(row: JSONObject, allowTrialOnly: Boolean = false): CulinaryShipmentBadgeData? {
            val quantity = culinaryStock(row, "quantity_kg")
            val trial = CulinaryTrialWeightData.read(row, "shadow_quantity_kg")
            // A row with no quantity is rejected unless the caller allows trial-only rows and a
            // shadow weight was read.
            if (quantity == null && !(allowTrialOnly && trial != null)) return null
            // Preorder falls back to this value, and this value falls back to zero, so a row
            // holding only shipment_preorder_kg 2.5 gets a preorder of 2.5.
            val included = culinaryStock(row, "shipment_preorder_kg") ?: BigDecimal.ZERO
            // The locked and editable flags are true only for a JSON boolean true; a string such
            // as "true" reads as false.
            return CulinaryShipmentBadgeData(
                quantity = quantity,
                preorder = culinaryStock(row, "preorder_kg") ?: included,
                included = included,
                initial = culinaryStock(row, "initial_kg"),
                calculatedAt = culinaryText(row, "initial_calculated_at"),
                editor = culinaryText(row, "editor"),
                editedAt = culinaryText(row, "edited_at"),
                locked = row.opt("locked") == true,
                lockAt = culinaryText(row, "lock_at"),
                editable = row.opt("editable") == true,
                trial = trial,
                explicitlyReadOnly = row.opt("editable") == false,
            )
        }
    }
}
