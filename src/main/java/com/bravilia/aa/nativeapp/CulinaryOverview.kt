/*
 * Helpers that read and edit the JSON payload behind a culinary overview report. Extension
 * functions pull typed values out of a JSONObject: counts clamped to a range, stock decimals,
 * lists of record objects and per-slot checkpoint times. A malformed required part raises an
 * IOException through invalidCulinarySnapshot. updateCulinaryNoDelivery edits the "records" array
 * to set or clear a no-delivery mark for one product and slot. decodeSnapshot turns a cached
 * payload into a CulinarySnapshot, or null when decoding throws.
 */
package com.bravilia.aa.nativeapp

import java.io.IOException
import java.math.BigDecimal
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Accepts a 24-hour "HH:mm" time from 00:00 to 23:59; "24:00" or "7:30" fail.
 */
private val culinaryHoursPattern = Regex("(?:[01][0-9]|2[0-3]):[0-5][0-9]")

internal val CulinarySlot.supportsNoDelivery: Boolean
    get() = this == CulinarySlot.Noon || this == CulinarySlot.Evening

internal fun CulinaryDish.hasCulinaryArrival(slot: CulinarySlot): Boolean {
    if (!slot.supportsNoDelivery) return false
    // A badge quantity, when present, takes precedence over the shipment map; only a strictly
    // positive amount counts as an arrival.
    val quantity = (shipmentBadges[slot]?.quantity ?: shipments[slot])
    return quantity?.signum() == 1
}

internal fun JSONObject.updateCulinaryNoDelivery(
    day: String,
    store: String,
    product: String,
    slot: CulinarySlot,
    marked: Boolean
) {
    val records = culinaryObjects("records")
    // If several records match, the last one is the one edited.
    val existing = records.lastOrNull { record ->
        record.opt("product_id") == product &&
            record.opt("slot") == slot.wire
    }
    if (existing == null && marked) {
        // Adds the mark by replacing "records" with a new array holding the old entries plus a new
        // record.
        put("records", JSONArray(records + JSONObject()
            .put("report_date", day)
            .put("store_code", store)
            .put("product_id", product)
            .put("slot", slot.wire)
            .put("no_delivery", true)))
        return
    }
    if (existing != null && marked) {
        existing.put("no_delivery", true)
        return
    }
    // Unmarking only acts on a record whose flag is exactly Boolean true.
    if (existing != null && existing.opt("no_delivery") == true) {
        // The whole record is dropped only when it carries no version, stock or photo (absent keys
        // count as null); otherwise only the flag is removed.
        if (
            existing.isNull("version") &&
            existing.isNull("stock") &&
            existing.isNull("photo_url")
        ) {
            put("records", JSONArray(records.filterNot { it === existing }))
        } else {
            existing.remove("no_delivery")
        }
    }
}

internal fun JSONObject.checkpointCounts(slot: CulinarySlot, total: Int): CulinaryCounts {
    val stem = slot.wire
    val checked = count("${stem}_checked", total)
    val missingPhoto = count("${stem}_missing_photo", total)
    // A missing credited value falls back to checked plus missingPhoto, then is clamped to total:
    // total 10, checked 4, missing photo 3 gives 7.
    val credited = if (slot.stockRequired) {
        count("${stem}_credited", total, checked + missingPhoto)
    } else {
        checked
    }
    val partial = count("${stem}_partial", total)
    // Partial is reduced by missing photos and then floored at zero, so 2 minus 3 reports 0.
    val partialWithStock = if (slot.stockRequired) partial - missingPhoto else partial
    return CulinaryCounts(
        complete = credited.toLong(),
        partial = partialWithStock.coerceAtLeast(0).toLong(),
        zero = count("${stem}_zero", credited).toLong(),
        missingPhoto = missingPhoto.toLong(),
        checked = checked.toLong()
    )
}

/**
 * A missing or non-integer value uses the fallback; the result is clamped, so "12" with maximum 10
 * gives 10 and "-3" gives 0.
 */
internal fun JSONObject.count(key: String, maximum: Int, fallback: Int = 0): Int =
    (opt(key)?.toString()?.toIntOrNull() ?: fallback).coerceIn(0, maximum)

/**
 * A null receiver yields an empty set; the set keeps the key order of means and includes a slot
 * only when its value is Boolean true.
 */
internal fun JSONObject?.culinaryAdjustedMeans(
    means: Map<CulinarySlot, BigDecimal>
): Set<CulinarySlot> =
    means.keys.filterTo(LinkedHashSet()) { slot ->
        this?.opt(slot.wire) == true
    }

/**
 * A null or absent key yields null, but a present value that is not a decimal throws.
 */
internal fun JSONObject.culinaryStock(key: String): BigDecimal? =
    if (isNull(key)) null
        else opt(key)?.toString()?.toBigDecimalOrNull() ?: invalidCulinarySnapshot()

@JvmName("culinaryStockOf")
internal fun culinaryStock(json: JSONObject, key: String): BigDecimal? = json.culinaryStock(key)

internal fun JSONObject.culinaryObjects(key: String): List<JSONObject> {
    val array = optJSONArray(key)
        ?: invalidCulinarySnapshot()
    // Arrays longer than 100,000 entries are rejected, as is any entry that is not an object.
    if (array.length() > 100_000) invalidCulinarySnapshot()
    return (0 until array.length()).map {
        array.optJSONObject(it)
            ?: invalidCulinarySnapshot()
    }
}

/**
 * A missing policy or checkpoint list yields an empty map; entries with an unknown slot or a bad
 * time are skipped.
 */
internal fun culinaryCheckpointTimes(payload: JSONObject): Map<CulinarySlot, String> {
    val policy = payload.optJSONObject("policy")
        ?: JSONObject()
    val slots = policy.optJSONArray("checkpoints")
        ?: JSONArray()
    return buildMap {
        repeat(slots.length()) {
            val checkpoint = slots.optJSONObject(it) ?: return@repeat
            val slot = CulinarySlot.checkpoints.firstOrNull { slot ->
                slot.wire == checkpoint.culinaryText("slot")
            } ?: return@repeat
            val value = checkpoint.culinaryText("time") ?: return@repeat
            if (culinaryHoursPattern.matches(value)) put(slot, value)
        }
        val settings = policy.optJSONObject("settings")
        // These settings hours are written after the checkpoints, so they replace them; hour 7
        // becomes "07:00".
        listOf(CulinarySlot.Morning, CulinarySlot.Afternoon).forEach { slot ->
            val hour = settings?.opt("${slot.wire}_hour")
                ?.toString()?.toIntOrNull()?.takeIf { it in 0..23 } ?: return@forEach
            put(slot, "%02d:00".format(Locale.ROOT, hour))
        }
    }
}

internal fun JSONObject.only(fields: List<String>): JSONObject =
    JSONObject().also { filtered ->
        fields.forEach { field -> if (has(field)) filtered.put(field, opt(field)) }
    }

internal fun invalidCulinarySnapshot(): Nothing =
    throw IOException("Culinary snapshot does not match the requested report")

/**
 * An empty store becomes null; decode and JSON errors both yield null instead of propagating.
 */
internal fun CulinaryCachedOverview.decodeSnapshot(): CulinarySnapshot? {
    return try {
        CulinarySnapshot.decode(
            JSONObject(payload),
            day,
            store.ifEmpty { null }
        ).copy(provisionalFrom = provisionalFrom)
    } catch (_: IOException) {
        null
    } catch (_: JSONException) {
        null
    }
}

