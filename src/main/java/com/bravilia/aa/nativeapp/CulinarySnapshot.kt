/*
 * Turns one day's culinary report JSON into an immutable snapshot of stores, dishes and checks.
 * decode is the entry point: it parses stores, then the catalog, then records that must point to
 * known products, then the capture policy, and builds a trimmed JSON copy kept in cachePayload. A
 * missing required field or a broken cross-reference rejects the whole payload, while malformed
 * optional values are dropped one by one. The cached copy carries no interval or adjusted means,
 * so withLiveMeans can later take them from a live snapshot that matches it. controls and
 * interimFor are read-only views built from the snapshot and a clock the caller passes in.
 */
package com.bravilia.aa.nativeapp

import java.math.BigDecimal
import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * serverTime is compared exactly in withLiveMeans, so two snapshots match only when they were
 * decoded from the same server_time. captureBeforeMinutes defaults to 20 when the snapshot is
 * built outside decode.
 */
data class CulinarySnapshot(
    val day: String,
    val serverTime: Long,
    val stores: List<CulinaryStore>,
    val dishes: List<CulinaryDish>,
    val checks: List<CulinaryCheck>,
    val times: Map<CulinarySlot, String>,
    val cachePayload: String,
    val canEdit: Boolean = false,
    val store: String? = null,
    val provisionalFrom: String? = null,
    val captureBeforeMinutes: Int = 20,
    val noDeliverySupported: Boolean = false
) {
    /**
     * distinctBy keeps the first check per entry in the order of checks, before sorting, so a
     * later duplicate never wins even if it is newer. Checks with no capturedAt sort last, and
     * ties fall back to entry in descending text order. decode makes sure every interim check has
     * an entry.
     */
    fun interimFor(product: String): List<CulinaryCheck> =
        checks.asSequence()
            .filter { it.product == product && it.slot == CulinarySlot.Interim }
            .distinctBy { it.entry }
            .sortedWith(compareByDescending<CulinaryCheck> { it.capturedAt }
                .thenByDescending { it.entry })
            .toList()

    /**
     * Compares "yyyy-MM-dd HH:mm" strings, whose text order matches time order because every field
     * is fixed-width. Example: at 09:45 on the snapshot day with captureBeforeMinutes 20,
     * captureStart is 10:05, so a slot opening at 10:00 has started false and canCapture true.
     * canCapture also needs the clock's day to equal day, so a snapshot for another day can never
     * capture.
     */
    fun controls(now: Date): List<CulinaryControl> {
        val local = culinaryDateFormat("yyyy-MM-dd HH:mm").format(now)
        val localDay = local.substringBefore(' ')
        val captureStart = culinaryDateFormat("yyyy-MM-dd HH:mm")
            .format(Date(now.time + captureBeforeMinutes * 60_000L))
        // A time from times overrides the slot's default. Both the opening comparison and the
        // final sort use this text, so it must be in HH:mm form.
        return CulinarySlot.checkpoints.map { slot ->
            val time = times[slot] ?: slot.time
            val opensAt = "$day $time"
            CulinaryControl(
                slot = slot,
                time = time,
                started = local >= opensAt,
                canCapture = localDay == day && captureStart >= opensAt
            )
        }.sortedBy { it.time }
    }

    /**
     * Returns this unchanged unless both snapshots have the same non-null store, the same day and
     * the same serverTime. Every other dish field and the dish order are kept from this snapshot.
     */
    fun withLiveMeans(live: CulinarySnapshot?): CulinarySnapshot {
        if (
            live == null ||
            store == null ||
            live.store != store ||
            live.day != day ||
            live.serverTime != serverTime
        ) return this
        // Keyed by id; decode rejects duplicate ids, so no live dish hides another.
        val rules = live.dishes.associateBy(CulinaryDish::id)
        return copy(
            dishes = dishes.map { dish ->
                rules[dish.id].let {
                    // A dish that is missing from live gets empty means; it does not keep its old
                    // values.
                    dish.copy(
                        intervalMeans = it?.intervalMeans ?: emptyMap(),
                        adjustedMeans = it?.adjustedMeans ?: emptySet()
                    )
                }
            }
        )
    }

    companion object {
        @Throws(JSONException::class)
        fun decode(
            payload: JSONObject,
            day: String,
            store: String?,
            privateMeans: Boolean = false
        ): CulinarySnapshot {
            // can_edit must be a real JSON boolean, so the text "true" is rejected; this also
            // keeps the later getBoolean calls from failing. report_date must equal the requested
            // day exactly.
            if (
                payload.culinaryText("report_date") != day ||
                payload.opt("can_edit") !is Boolean
            ) invalidCulinarySnapshot()
            // The raw server_time text is kept for the cache, and its parsed instant becomes
            // serverTime. Text that cannot be parsed rejects the payload.
            val serverText = payload.culinaryText("server_time") ?: invalidCulinarySnapshot()
            val parser = NoSalesTimestampParser()
            val serverTime = parser.instant(serverText) ?: invalidCulinarySnapshot()
            val storeRows = payload.culinaryObjects("stores")
            val catalogRows = payload.culinaryObjects("catalog")
            val recordRows = payload.culinaryObjects("records")
            // Without a store the payload may only list stores; any catalog or record rows reject
            // it.
            if (store == null && (catalogRows.isNotEmpty() || recordRows.isNotEmpty())) {
                invalidCulinarySnapshot()
            }
            val stores = storeRows.map { row ->
                val code = row.culinaryText("code") ?: invalidCulinarySnapshot()
                val total = row.count("total_count", 1_000_000)
                // A missing title falls back to the store code.
                CulinaryStore(
                    code = code,
                    title = row.culinaryText("title") ?: code,
                    total = total,
                    counts = CulinarySlot.checkpoints.associateWith {
                        row.checkpointCounts(it, total)
                    },
                    meanRules = row.count("mean_rule_count", 2_000_000)
                )
            }
            // Duplicate store codes are caught by comparing the size of the code set with the row
            // count: codes A, B, A give a set of two for three rows.
            if (stores.map(CulinaryStore::code).toSet().size != stores.size) {
                invalidCulinarySnapshot()
            }
            if (store != null && stores.none { it.code == store }) invalidCulinarySnapshot()
            // Means are read only when privateMeans is set or show_means_to_users is the JSON
            // boolean true. adjusted_means is read against the already filtered intervalMeans, so
            // it sees an empty map whenever means are hidden.
            val dishes = catalogRows.map { row ->
                val intervalMeans: Map<CulinarySlot, BigDecimal> =
                    if (privateMeans || row.opt("show_means_to_users") == true) {
                        // Each slot value is parsed from its text. Values that are not numbers,
                        // such as "abc", or are negative, such as "-1", are skipped rather than
                        // rejected.
                        row.optJSONObject("interval_means")?.let { values ->
                            CulinarySlot.checkpoints.mapNotNull { slot ->
                                values.opt(slot.wire)?.toString()
                                    ?.toBigDecimalOrNull()
                                    ?.takeIf { it.signum() >= 0 }
                                    ?.let { slot to it }
                            }.toMap()
                        } ?: emptyMap()
                    } else emptyMap()
                // product_id and product_name are required. Shipments follow the same skip-invalid
                // rule as means. Shipment badges are read only for Noon and Evening, with
                // trial-only badges allowed.
                CulinaryDish(
                    id = row.culinaryText("product_id") ?: invalidCulinarySnapshot(),
                    name = row.culinaryText("product_name") ?: invalidCulinarySnapshot(),
                    shipments = row.optJSONObject("checkpoint_shipments")?.let { shipments ->
                        CulinarySlot.checkpoints.mapNotNull { slot ->
                            shipments.opt(slot.wire)?.toString()
                                ?.toBigDecimalOrNull()
                                ?.takeIf { it.signum() >= 0 }
                                ?.let { slot to it }
                        }.toMap()
                    } ?: emptyMap(),
                    shipmentBadges = row.optJSONObject("shipment_badges")?.let { badges ->
                        listOf(CulinarySlot.Noon, CulinarySlot.Evening)
                            .mapNotNull { slot ->
                                badges.optJSONObject(slot.wire)
                                    ?.let { CulinaryShipmentBadgeData.read(it, allowTrialOnly = true) }
                                    ?.let { slot to it }
                            }.toMap()
                    } ?: emptyMap(),
                    stockHistory = row.optJSONObject("stock_history")?.let { history ->
                        CulinarySlot.checkpoints.mapNotNull { slot ->
                            history.optJSONObject(slot.wire)?.opt("kg")?.toString()
                                ?.toBigDecimalOrNull()
                                ?.takeIf {
                                    // Kilograms must lie in [0, 1,000,000,000): 999,999,999.9 is
                                    // kept, while 1,000,000,000 and negative values are dropped.
                                    it.signum() >= 0 &&
                                        it < BigDecimal.valueOf(1_000_000_000)
                                }
                                ?.let { slot to it }
                        }.toMap()
                    } ?: emptyMap(),
                    stockConfirmationExempt = buildSet {
                        // Slots are matched by wire name. Unknown names are ignored and repeats
                        // collapse in the set, and a missing array gives an empty set.
                        val values = row.optJSONArray("stock_confirmation_exempt_slots")
                        for (index in 0 until (values?.length() ?: 0)) {
                            CulinarySlot.checkpoints
                                .firstOrNull { it.wire == values?.optString(index) }
                                ?.let(::add)
                        }
                    },
                    intervalMeans = intervalMeans,
                    barcode = row.culinaryText("barcode"),
                    stock = row.culinaryStock("store_stock"),
                    meanRules = row.count("mean_rule_count", CulinarySlot.checkpoints.size),
                    adjustedMeans = row.optJSONObject("adjusted_means").culinaryAdjustedMeans(
                        intervalMeans
                    )
                )
            }
            // Product ids must be unique. The set is reused below to reject records that point to
            // unknown products.
            val ids = dishes.map(CulinaryDish::id).toSet()
            if (ids.size != dishes.size) invalidCulinarySnapshot()
            val checks = recordRows.map { row ->
                val product = row.culinaryText("product_id") ?: invalidCulinarySnapshot()
                // The slot is matched against every CulinarySlot entry, not only checkpoints, so
                // Interim records are accepted.
                val slot = CulinarySlot.entries.firstOrNull { it.wire == row.culinaryText("slot") }
                    ?: invalidCulinarySnapshot()
                // A record is rejected when its report_date or store_code differs from the
                // request, when its product is not in the catalog, or when it is an interim record
                // with no entry_id, which interimFor needs for de-duplication.
                if (
                    row.culinaryText("report_date") != day ||
                    row.culinaryText("store_code") != store ||
                    product !in ids ||
                    (slot == CulinarySlot.Interim && row.culinaryText("entry_id") == null)
                ) invalidCulinarySnapshot()
                // version is kept only from 1 to Int.MAX_VALUE - 1 and is null otherwise.
                // captured_at is divided by 1,000, so 1,700,000,000,123 becomes 1,700,000,000.
                // noDelivery is true only for slots that support it and a JSON true value.
                CulinaryCheck(
                    product = product,
                    slot = slot,
                    stock = row.culinaryStock("stock"),
                    photo = row.culinaryText("photo_url"),
                    version = row.opt("version")?.toString()?.toIntOrNull()
                        ?.takeIf { it in 1 until Int.MAX_VALUE },
                    operation = row.culinaryText("operation_id"),
                    capturedAt = row.culinaryText("captured_at")?.let(parser::instant)?.div(1_000),
                    thumbnail = row.culinaryText("thumbnail_url"),
                    entry = row.culinaryText("entry_id"),
                    author = row.culinaryText("manager_name"),
                    noDelivery = slot.supportsNoDelivery && row.opt("no_delivery") == true
                )
            }
            // A missing policy or settings object leaves settings null, which the when below maps
            // to 20 minutes.
            val policy = payload.optJSONObject("policy")
            val settings = policy?.optJSONObject("settings")
            val storedTimes = culinaryCheckpointTimes(payload)
            // Days before a fixed cutover day, compared as yyyy-MM-dd text, always get a capture
            // lead of zero and ignore any setting.
            val previousOpeningTime = day < "2026-11-17"
            // A setting that is not an integer or falls outside 0 to 1,440 gives 20: "30" gives
            // 30, while "1500" and "abc" give 20.
            val captureBeforeMinutes = when {
                previousOpeningTime -> 0
                settings != null -> settings.opt("capture_before_minutes")
                    ?.toString()
                    ?.toIntOrNull()
                    ?.takeIf { it in 0..1_440 } ?: 20
                else -> 20
            }
            // Each checkpoint adds five count keys named by its wire name and a suffix, on top of
            // the four base store keys.
            val snapshotKeys = listOf(
                "code", "title", "total_count", "mean_rule_count"
            ) + CulinarySlot.checkpoints.flatMap { slot ->
                listOf("checked", "credited", "missing_photo", "partial", "zero")
                    .map { "${slot.wire}_$it" }
            }
            // The cache is rebuilt from listed keys only, so unknown fields and all means never
            // reach it. Record rows are copied as they arrived, limited to the listed keys.
            val cache = JSONObject()
                .put("report_date", day)
                .put("server_time", serverText)
                .put("can_edit", payload.getBoolean("can_edit"))
                .put("no_delivery_supported", payload.opt("no_delivery_supported") == true)
                .put(
                    "stores",
                    JSONArray(
                        storeRows.map { row -> row.only(snapshotKeys) }
                    )
                )
                .put(
                    "catalog",
                    JSONArray().apply {
                        // zip pairs rows with dishes by position. This holds because dishes was
                        // mapped from catalogRows in the same order with no rows removed.
                        catalogRows.zip(dishes).forEach { (source, dish) ->
                            put(
                                source.only(
                                    listOf(
                                        "product_id",
                                        "product_name",
                                        "barcode",
                                        "store_stock",
                                        "mean_rule_count"
                                    )
                                ).apply {
                                    // Written from the parsed dish, not the source row, so values
                                    // dropped during parsing stay out of the cache, and an empty
                                    // map leaves the key out.
                                    if (dish.shipments.isNotEmpty()) {
                                        put(
                                            "checkpoint_shipments",
                                            JSONObject(
                                                dish.shipments.mapKeys { it.key.wire }
                                            )
                                        )
                                    }
                                    if (dish.shipmentBadges.isNotEmpty()) {
                                        put(
                                            "shipment_badges",
                                            JSONObject(
                                                dish.shipmentBadges
                                                    .mapKeys { it.key.wire }
                                                    .mapValues { it.value.wire() }
                                            )
                                        )
                                    }
                                    if (dish.stockHistory.isNotEmpty()) {
                                        put(
                                            "stock_history",
                                            JSONObject(
                                                dish.stockHistory.mapKeys { it.key.wire }
                                                    .mapValues {
                                                        // History values are wrapped back into the {"kg":
                                                        // value} shape they were read from.
                                                        JSONObject().put("kg", it.value)
                                                    }
                                            )
                                        )
                                    }
                                    if (dish.stockConfirmationExempt.isNotEmpty()) {
                                        put(
                                            "stock_confirmation_exempt_slots",
                                            JSONArray(
                                                dish.stockConfirmationExempt
                                                    .map(CulinarySlot::wire)
                                            )
                                        )
                                    }
                                }
                            )
                        }
                    }
                )
                .put(
                    "records",
                    JSONArray(
                        recordRows.map { row ->
                            row.only(
                                listOf(
                                    "product_id", "slot", "report_date", "store_code",
                                    "entry_id", "stock", "photo_url", "thumbnail_url", "version",
                                    "operation_id", "captured_at", "manager_name", "no_delivery"
                                )
                            )
                        }
                    )
                )
                .put(
                    "policy", JSONObject()
                        .put(
                            "checkpoints",
                            JSONArray(
                                storedTimes.map { (slot, time) ->
                                    JSONObject().put("slot", slot.wire).put("time", time)
                                }
                            )
                        )
                        .put(
                            "settings",
                            JSONObject().put("capture_before_minutes", captureBeforeMinutes)
                        )
                )
                .toString()
            // Uses the resolved captureBeforeMinutes, the same value written into the cached
            // policy settings.
            return CulinarySnapshot(
                day = day,
                serverTime = serverTime,
                stores = stores,
                dishes = dishes,
                checks = checks,
                times = storedTimes,
                cachePayload = cache,
                canEdit = payload.getBoolean("can_edit"),
                store = store,
                captureBeforeMinutes = captureBeforeMinutes,
                noDeliverySupported = payload.opt("no_delivery_supported") == true
            )
        }
    }
}
