/*
 * Decodes a shipments JSON object into a target day and a map of periods after checking the
 * object's scope against the organization. Periods without an entry under periods are left out of
 * the map.
 */
package com.bravilia.aa.nativeapp

import java.io.IOException
import org.json.JSONObject

internal data class KitchenHomeShipments(
    val day: String,
    val periods: Map<KitchenPeriod, KitchenHomePeriod>,
) {
    companion object {
        fun decode(data: JSONObject, organization: String): KitchenHomeShipments {
            data.verifyKitchenHomeScope(organization)
            // The date is kept only if shiftedCulinaryDay with a zero shift returns it unchanged;
            // otherwise decoding fails with IOException.
            val day = data.getString("target_date")
                .takeIf { it == shiftedCulinaryDay(it, 0) }
                ?: throw IOException("Invalid Kitchen shipment date")
            val source = data.getJSONObject("periods")
            return KitchenPeriod.entries.mapNotNull { period ->
                val row = source.optJSONObject(period.wire)
                    ?: return@mapNotNull null
                // A missing or non-matching time falls back to the period's default hour, so
                // Afternoon gets "14:00".
                val time = (culinaryText(row, "time") ?: period.hour)
                    .takeIf(kitchenClockTime::matches)
                    ?: period.hour
                // A lock is built only when culinaryStock returns non-null for quantity_kg, and
                // locked is true only for a JSON boolean true.
                val lock = if (culinaryStock(row, "quantity_kg") == null) {
                    null
                } else {
                    KitchenShipmentLock(
                        locked = row.opt("locked") == true,
                        deadline = culinaryText(row, "lock_at"),
                    )
                }
                period to KitchenHomePeriod(time, lock)
            }.toMap().let { KitchenHomeShipments(day, it) }
        }
    }
}
