/*
 * Builds the JSON sent for one draft and checks server answers against it. The constructor derives
 * a decimal stock and a UTC second-precision timestamp once, so payload, confirms and reflectedIn
 * all compare against the same values. confirms checks a direct response body, while reflectedIn
 * checks a later fetched record, where a newer version also counts.
 */
package com.bravilia.aa.nativeapp

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

class CulinarySubmission(
    val draft: CulinaryDraft,
    private val photo: String,
    private val confirmedStock: Boolean,
    private val entry: String? = null
) {
    /**
     * Absent or unparseable stock becomes null and is sent as JSON null.
     */
    private val stock: BigDecimal? = draft.stock?.toBigDecimalOrNull()
    /**
     * Milliseconds are dropped here, so reflectedIn truncates capturedAt to whole seconds before
     * comparing.
     */
    private val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(draft.capturedAt))

    fun payload(): JSONObject = JSONObject()
        .put("report_date", draft.day)
        .put("store_code", draft.store)
        .put("product_id", draft.product)
        .put("slot", draft.slot)
        .put("version", draft.version)
        .put("operation_id", draft.operation)
        .put("captured_at", timestamp)
        .put("stock", stock ?: JSONObject.NULL)
        .put("photo_url", photo)
        .put("reset", draft.reset)
        .put("stock_confirmed", confirmedStock)
        .put("entry_id", entry)

    /// The response must echo the exact fields this payload was built from,
    /// with the version advanced by one. Stock holds decimals, so values
    /// compare numerically.
    fun confirms(response: JSONObject): Boolean =
        (entry == null || response.optString("entry_id") == entry) &&
            response.optString("report_date") == draft.day &&
            response.optString("store_code") == draft.store &&
            response.optString("product_id") == draft.product &&
            response.optString("slot") == draft.slot &&
            response.optString("operation_id") == draft.operation &&
            response.opt("version")?.toString()?.toIntOrNull() == draft.version + 1 &&
            response.opt("photo_url") == photo &&
            response.optString("captured_at") == timestamp && response.has("stock") &&
            if (stock == null) response.isNull("stock")
            else response.opt("stock")?.toString()?.toBigDecimalOrNull()
                ?.compareTo(stock) == 0

    /// A record with a version beyond the next one counts as reflected; the
    /// next version must match this draft's operation, photo, capture second
    /// and stock.
    fun reflectedIn(record: CulinaryCheck?): Boolean {
        // When an entry id was given, a missing record or a record for another entry never counts.
        if (entry != null && record?.entry != entry) return false
        val version = record?.version ?: return false
        // With draft version 3, record version 5 passes here unchecked, 4 is compared field by
        // field, and 3 or less fails.
        if (version > draft.version + 1) return true
        // A missing recorded photo compares as an empty string.
        if (version != draft.version + 1 || record.operation != draft.operation || (record.photo
                ?: "") != photo
        ) return false
        val recordedStock = record.stock
        // capturedAt 1_700_000_000_123 becomes 1_700_000_000_000 to match second precision, and
        // stock compares by value, so 2.0 equals 2.00.
        return record.capturedAt == draft.capturedAt / 1_000 * 1_000 &&
            (if (stock == null) recordedStock == null
            else recordedStock?.compareTo(stock) == 0)
    }

}
