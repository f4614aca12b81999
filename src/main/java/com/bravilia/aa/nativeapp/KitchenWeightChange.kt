/*
 * Holds one proposed weight change for a product on a given day and period. decode builds it from
 * a server JSON record, rejecting records that lack required fields. cache writes it back under
 * the same keys that decode reads, but without the people and time fields.
 */
package com.bravilia.aa.nativeapp

import java.math.BigDecimal
import java.util.Date
import org.json.JSONObject

data class KitchenWeightChange(
    val id: String,
    val day: String,
    val period: KitchenPeriod,
    val product: String,
    val name: String,
    val previous: BigDecimal,
    val proposed: BigDecimal,
    val status: KitchenWeightStatus,
    val proposer: String?,
    val decider: String?,
    val time: String?
) {
    /**
     * Writes no proposer, decider or time keys, so those three are not kept in the cached object.
     */
    fun cache(): JSONObject = JSONObject()
        .put("id", id)
        .put("target_date", day)
        .put("control_slot", period.wire)
        .put("product_id", product)
        .put("product_name", name)
        .put("previous_kg", previous)
        .put("proposed_kg", proposed)
        .put("status", status.wire)
    companion object {
        fun decode(data: JSONObject, day: String): KitchenWeightChange {
            // The id must match kitchenWeightId and the record's target_date must equal the
            // requested day, or invalidWeight takes over, as it does for every required field
            // below.
            val id = data.culinaryText("id")
                ?.takeIf { kitchenWeightId.matches(it) && data.culinaryText("target_date") == day }
                ?: invalidWeight()
            val period = KitchenPeriod.entries.firstOrNull {
                it.wire == data.culinaryText("control_slot")
            } ?: invalidWeight()
            val product = data.culinaryText("product_id") ?: invalidWeight()
            // A missing product name falls back to the product id, so the row still has something
            // to show.
            val name = data.culinaryText("product_name") ?: product
            val previous = data.culinaryStock("previous_kg") ?: invalidWeight()
            val proposed = data.culinaryStock("proposed_kg") ?: invalidWeight()
            val status = KitchenWeightStatus.entries.firstOrNull {
                it.wire == data.culinaryText("status")
            } ?: invalidWeight()
            // The decision time wins over the creation time when both are present.
            val time = data.culinaryText("decided_at") ?: data.culinaryText("created_at")
            return KitchenWeightChange(
                id,
                day,
                period,
                product,
                name,
                previous,
                proposed,
                status,
                data.culinaryText("proposer_name"),
                data.culinaryText("decider_name"),
                time?.let {
                    NoSalesTimestampParser().instant(it)?.let { instant ->
                        val formatter = preorderDateFormat("HH:mm")
                        // The parsed instant is divided by 1000 before reaching Date, which takes
                        // milliseconds, so 1_700_000_000_000_000 becomes 1_700_000_000_000. Text
                        // that does not parse leaves time null.
                        formatter.format(Date(instant / 1000))
                    }
                }
            )
        }
    }
}
