/*
 * Describes one weight change request, builds its JSON body and compares it against changes the
 * server reports back.
 */
package com.bravilia.aa.nativeapp

import java.math.BigDecimal
import org.json.JSONObject

data class KitchenWeightRequest(
    val id: String,
    val day: String,
    val period: KitchenPeriod,
    val product: String,
    val action: KitchenWeightAction,
    val previous: BigDecimal,
    val proposed: BigDecimal,
) {
    fun payload() = JSONObject()
        .put("id", id)
        .put("target_date", day)
        .put("control_slot", period.wire)
        .put("product_id", product)
        .put("action", action.wire)
        .also {
            // Only proposals carry weights, and toPlainString writes a value such as 1E+3 as 1000.
            if (action == KitchenWeightAction.Propose) {
                it.put("previous_kg", previous.toPlainString())
                    .put("proposed_kg", proposed.toPlainString())
            }
        }

    /**
     * compareTo ignores scale, so 2.5 matches 2.50, and the reported status must equal the one the
     * action expects.
     */
    fun matches(change: KitchenWeightChange) = id == change.id &&
        day == change.day &&
        period == change.period &&
        product == change.product &&
        action.expected == change.status &&
        previous.compareTo(change.previous) == 0 &&
        proposed.compareTo(change.proposed) == 0

    /**
     * This looser check compares only the action and the proposed weight, ignoring id, day,
     * period, product and previous.
     */
    fun matchesAttempt(attempt: KitchenWeightRequest) =
        action == attempt.action && proposed.compareTo(attempt.proposed) == 0
}
