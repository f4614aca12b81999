/*
 * Turns one page of culinary history JSON into typed days, and at the same time builds a
 * normalized JSON copy that becomes the page's cache string. The response must echo the requested
 * store, product and report day. Its days must be strictly descending and continue from the
 * caller's before cursor. Its next_before must name the last day returned. Any failed check goes
 * through invalidCulinaryHistory, so a page is either fully decoded or rejected with IOException.
 */
package com.bravilia.aa.nativeapp

import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class CulinaryHistoryPage(
    val days: List<CulinaryHistoryDay>,
    val next: String?,
    val cache: String,
    val historyLimit: Int,
) {
    companion object {
        @Throws(IOException::class, JSONException::class)
        fun decode(
            data: JSONObject,
            day: String,
            store: String,
            product: String,
            before: String?,
            endpoint: String,
            organization: String,
            includeMeans: Boolean,
        ): CulinaryHistoryPage {
            // Identity check comes first so no part of a response for another scope is decoded.
            if (culinaryText(data, "store_code") != store ||
                culinaryText(data, "product_id") != product ||
                culinaryText(data, "report_date") != day
            ) invalidCulinaryHistory()
            val items = data.optJSONArray("days") ?: invalidCulinaryHistory()
            // Thirty days per page matches the upper bound that culinaryHistoryDays accepts.
            if (items.length() > 30) invalidCulinaryHistory()
            val normalizedDays = JSONArray()
            val decodedDays = ArrayList<CulinaryHistoryDay>()
            // Seeding with before means the first day must be earlier than the previous page's
            // cursor. A day equal to it is rejected as a repeat. Comparison is on strings, so the
            // order is lexical.
            var cursor = before
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: invalidCulinaryHistory()
                val date = culinaryText(item, "date") ?: invalidCulinaryHistory()
                // The result is discarded; only a null return matters, and it rejects the date.
                shiftedCulinaryDay(date, 0) ?: invalidCulinaryHistory()
                // Days must not lie after the report day and must be strictly descending.
                if (date > day || (cursor != null && date >= cursor)) invalidCulinaryHistory()
                val slotItems = item.optJSONObject("slots") ?: invalidCulinaryHistory()
                val checkpoints = linkedMapOf<CulinarySlot, CulinaryHistoryCheckpoint>()
                val normalizedCheckpoints = JSONObject()
                CulinarySlot.checkpoints.forEach { slot ->
                    val slotItem = slotItems.optJSONObject(slot.wire) ?: return@forEach
                    if (culinaryText(slotItem, "report_date") != date ||
                        culinaryText(slotItem, "slot") != slot.wire
                    ) invalidCulinaryHistory()
                    val count = culinaryStock(slotItem, "stock")
                    val photo = culinaryText(slotItem, "photo_url")?.let {
                        culinaryMediaPath(endpoint, organization, it)
                    }
                    val thumb = culinaryText(slotItem, "thumbnail_url")?.let {
                        culinaryMediaPath(endpoint, organization, it)
                    }
                    // Only the JSON boolean true counts; a string "true" or a slot without
                    // no-delivery support gives false.
                    val noDelivery = slot.supportsNoDelivery &&
                        slotItem.opt("no_delivery") == true
                    checkpoints[slot] = CulinaryHistoryCheckpoint(
                        stock = count,
                        photo = photo,
                        thumbnail = thumb,
                        noDelivery = noDelivery,
                    )
                    // The normalized copy stores resolved media paths rather than raw URLs. A
                    // missing photo is written as an empty string, while a missing thumbnail or
                    // stock is written as JSON null.
                    normalizedCheckpoints.put(
                        slot.wire,
                        JSONObject()
                            .put("report_date", date)
                            .put("slot", slot.wire)
                            .put("stock", count ?: JSONObject.NULL)
                            .put("photo_url", photo.orEmpty())
                            .put("thumbnail_url", thumb ?: JSONObject.NULL)
                            .put("no_delivery", noDelivery),
                    )
                }
                // Shipments are optional; an absent object yields an empty map, and a slot is
                // dropped whenever culinaryStock returns null for it.
                val shipmentItems = item.optJSONObject("checkpoint_shipments") ?: JSONObject()
                val shipments = CulinarySlot.checkpoints.mapNotNull { slot ->
                    culinaryStock(shipmentItems, slot.wire)?.let { slot to it }
                }.toMap()
                val shipmentBadgeItems = item.optJSONObject("shipment_badges")
                // A badge that read returns null for is dropped, and trial-only badges are
                // accepted here.
                val shipmentBadges = CulinarySlot.checkpoints.mapNotNull { slot ->
                    val badgeItem = shipmentBadgeItems?.optJSONObject(slot.wire)
                    val badge = badgeItem?.let {
                        CulinaryShipmentBadgeData.read(it, allowTrialOnly = true)
                    }
                    badge?.let { slot to it }
                }.toMap()
                // Means are parsed through toString into BigDecimal. For example 12.5 is kept,
                // while -1 or non-numeric text is dropped. Means are read only when the caller
                // asks for them or the day opts in.
                val means = if (includeMeans || item.opt("show_means_to_users") == true) {
                    val meanItems = item.optJSONObject("interval_means")
                    CulinarySlot.checkpoints.mapNotNull { slot ->
                        val mean = meanItems?.opt(slot.wire)
                            ?.toString()?.toBigDecimalOrNull()
                            ?.takeIf { it.signum() >= 0 }
                        mean?.let { slot to it }
                    }.toMap()
                } else {
                    emptyMap()
                }
                // Means and adjusted means are left out of the normalized day, so the cache string
                // never carries them.
                val normalized = JSONObject()
                    .put("date", date)
                    .put("slots", normalizedCheckpoints)
                    .put(
                        "checkpoint_shipments",
                        JSONObject(shipments.mapKeys { it.key.wire }),
                    )
                    .put(
                        "shipment_badges",
                        JSONObject().also { serialized ->
                            shipmentBadges.forEach { (slot, badge) ->
                                serialized.put(slot.wire, badge.wire())
                            }
                        },
                    )
                normalizedDays.put(normalized)
                decodedDays += CulinaryHistoryDay(
                    date,
                    checkpoints,
                    shipments,
                    means,
                    item.optJSONObject("adjusted_means").culinaryAdjustedMeans(means),
                    shipmentBadges,
                )
                // Each day becomes the bound for the next, which enforces strict descent within
                // the page.
                cursor = date
            }
            val next = culinaryText(data, "next_before")
            // A cursor on an empty page, or one that differs from the last day, is rejected.
            if (next != null && (decodedDays.isEmpty() || next != decodedDays.last().date)) invalidCulinaryHistory()
            val historyDays = data.culinaryHistoryDays()
            // The cache stores the sanitised window length instead of the raw field. For example,
            // a response value of 45 is cached as 3.
            val cache = JSONObject()
                .put("dish_history_days", historyDays)
                .put("report_date", day)
                .put("store_code", store)
                .put("product_id", product)
                .put("days", normalizedDays)
                .put("next_before", next ?: JSONObject.NULL)
                .toString()
            return CulinaryHistoryPage(decodedDays, next, cache, historyDays)
        }
    }
}
