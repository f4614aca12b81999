/*
 * Decodes a server board of mean data for one store, product and day. Any mismatch or malformed
 * field throws the invalid-response failure. Each of the morning and afternoon slots yields
 * availability, base, current and export weights. A slot may also hold one rule, set either by a
 * percentage or by a gram override. reflects then checks whether the board matches a set of
 * requested changes.
 */
package com.bravilia.aa.nativeapp

import kotlin.math.abs
import org.json.JSONObject

internal data class CulinaryMeanBoard(
    val day: String,
    val manual: Boolean,
    val periods: Map<CulinarySlot, CulinaryMeanPeriod>,
) {
    /**
     * Every change must match, so an empty map gives true.
     */
    fun reflects(changes: Map<CulinarySlot, CulinaryMeanChange>) = changes.all { (slot, change) ->
        val rule = periods[slot]?.rule
        when {
            // A percent of 0 requests removal, so the slot must have no rule left.
            change.percent == 0 -> rule == null
            rule == null -> false
            else -> rule.start == day && rule.days == change.days && rule.percent == change.percent && rule.grams == change.grams
        }
    }

    companion object {
        fun decode(data: JSONObject, store: String, product: String): CulinaryMeanBoard {
            // The board must belong to the store and product that were asked for.
            if (data.culinaryText("store_code") != store || data.culinaryText("product_id") != product) invalidMeanBoard()
            val day = data.culinaryText("report_date")?.takeIf { it.shiftedCulinaryDay(0) != null } ?: invalidMeanBoard()
            val manual = data.opt("manual_override_supported") as? Boolean ?: invalidMeanBoard()
            val board = data.optJSONObject("slots") ?: invalidMeanBoard()
            val periods = culinaryMeanPeriods.associateWith { period ->
                val json = board.optJSONObject(period.wire) ?: invalidMeanBoard()
                val available = json.opt("available") as? Boolean ?: invalidMeanBoard()
                // The number must print as an integer, and its absolute value must be readable. So
                // -40 passes, while 25 or 10.0 throws.
                val percent = if (json.isNull("percent")) null else (json.opt("percent") as? Number ?: invalidMeanBoard()).toString().toIntOrNull()?.takeIf {
                    abs(it) in readableMeanPercentages
                } ?: invalidMeanBoard()
                // This upper bound equals the largest value culinaryMeanGrams can produce.
                val override = if (json.isNull("override_grams")) null else (json.opt("override_grams") as? Number ?: invalidMeanBoard()).toString().toLongOrNull()?.takeIf {
                    it in 0..999_999_999_999L
                } ?: invalidMeanBoard()
                // A rule carries either a percentage or a gram override, never both.
                if (percent != null && override != null) invalidMeanBoard()
                // The start and end dates are compared as text and must bracket the report day.
                val rule = if (percent != null || override != null) CulinaryMeanRule(
                    percent,
                    override,
                    json.culinaryText("starts_on")?.takeIf { it.shiftedCulinaryDay(0) != null && it <= day } ?: invalidMeanBoard(),
                    json.culinaryText("ends_on")?.takeIf { it.shiftedCulinaryDay(0) != null && it >= day } ?: invalidMeanBoard(),
                ) else null
                val base = json.meanWeight("base_kg")
                val current = json.meanWeight("current_kg")
                // Only available slots must have base and current weights.
                if (available && (base == null || current == null)) invalidMeanBoard()
                CulinaryMeanPeriod(available, base, current, rule, json.meanWeight("export_kg"))
            }
            return CulinaryMeanBoard(day, manual, periods)
        }
    }
}
