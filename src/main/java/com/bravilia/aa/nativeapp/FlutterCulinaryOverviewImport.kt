/*
 * Turns cached overview snapshots exported by the Flutter app into entries in the native culinary
 * overview cache. flutterCulinarySnapshots reads one export's "snapshots" map and its ledger
 * "rows", checks and filters them, and decodes them into CulinarySnapshot values.
 * importFlutterCulinaryOverviews then checks the session's credential and writes at most one
 * snapshot per store and day, all inside one Room transaction. It records each handled group as a
 * draft import so that later runs skip it.
 */
package com.bravilia.aa.nativeapp

import android.util.Base64
import androidx.room.withTransaction
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal val Session.hasProtectedCulinaryRole: Boolean
    get() = profile.role == "root" || profile.role == "systemAnalyst"

/**
 * Only the segment before the first dot is decoded, as base64url JSON. The text after that dot
 * only has to be non-empty. A missing token, one longer than 1024 characters, or one with no dot
 * fails.
 */
internal fun Session.hasCurrentCulinaryCredential(): Boolean {
    val token = culinarySession ?: return false
    if (token.length > 1024 || '.' !in token) return false
    val payloadPart = token.substringBefore('.')
    if (token.substringAfter('.').isEmpty()) return false
    val payload = runCatching {
        JSONObject(Base64.decode(payloadPart, Base64.URL_SAFE or Base64.NO_WRAP).decodeToString())
    }.getOrNull() ?: return false
    // "exp" is in seconds, and a missing value reads as 0, which fails. The org claim must equal
    // the profile's organization. It may instead be "root" if the profile id starts with "root_".
    return (payload.optLong("exp", 0L) > System.currentTimeMillis() / 1000) &&
        payload.opt("id") == profile.id &&
        payload.opt("role") == profile.role &&
        (payload.opt("org") == profile.organization ||
            (payload.opt("org") == "root" && profile.id.startsWith("root_")))
}

internal suspend fun SessionDatabase.importFlutterCulinaryOverviews(
    endpoint: String,
    session: Session,
    source: Session,
    sources: List<JSONObject>,
) {
    // Stops if the session's token has changed since the source session was captured.
    if (session.culinarySession != source.culinarySession) return
    // Protected roles need a current credential. Other roles skip this check.
    if (session.hasProtectedCulinaryRole && !session.hasCurrentCulinaryCredential()) return
    val snapshots = sources.flatMap(::flutterCulinarySnapshots)
    if (snapshots.isEmpty()) return

    val scope = culinaryScope(endpoint, session, true)
    val drafts = culinaryDrafts()
    val overviews = culinaryOverview()
    withTransaction {
        // Set once a cached overview has been written, so stale entries get pruned afterwards.
        var changed = false
        // groupBy keeps first-appearance order, so sorting first makes groups run in ascending day
        // order.
        snapshots.sortedBy { it.day }.groupBy { it.store to it.day }.forEach { (key, group) ->
            val draftKey = "overview:${JSONArray(listOf(key.first, key.second))}"
            // A group already recorded as imported in this scope is never written again.
            if (drafts.importedFromFlutter(scope, draftKey)) return@forEach
            // Keeps every snapshot that shares the latest serverTime, not just one.
            val newest = group.maxOf { it.serverTime }.let { time ->
                group.filter { it.serverTime == time }
            }
            // If tied snapshots carry different payloads, the group is skipped and not recorded,
            // so a later import can try it again.
            val winner = newest.distinctBy { it.cachePayload }.singleOrNull() ?: return@forEach
            // An existing cached overview is never overwritten. A null store is saved as "".
            if (overviews.snapshot(scope, winner.day, winner.store ?: "") == null) {
                overviews.save(
                    CulinaryCachedOverview(
                        scope = scope,
                        day = winner.day,
                        store = winner.store ?: "",
                        serverTime = winner.serverTime,
                        payload = winner.cachePayload,
                        usedAt = 0,
                    ),
                )
                changed = true
            }
            // Recorded even when a cached entry already existed, so the group is treated as
            // handled.
            drafts.recordFlutterImport(FlutterCulinaryDraftImportRecord(scope, draftKey))
        }
        // Pruning runs only after a new entry was written.
        if (changed) {
            overviews.pruneSummaries(scope)
            overviews.pruneStores(scope)
        }
    }
}

internal fun flutterCulinarySnapshots(source: JSONObject): List<CulinarySnapshot> {
    val cached = source.optJSONObject("snapshots") ?: return emptyList()
    val rawRows = source.optJSONArray("rows") ?: JSONArray()
    val ledgerRecords = (0 until rawRows.length()).asSequence()
        .mapNotNull(rawRows::optJSONObject)
        .mapNotNull { record ->
            if (record.opt("_pending") == true || record.opt("_conflict") == true) {
                val server = record.optJSONObject("_server_record") ?: return@mapNotNull null
                val identityFields = listOf("store_code", "report_date", "product_id", "slot")
                if (identityFields.any { field ->
                    record.culinaryText(field) != server.culinaryText(field)
                }) {
                    return@mapNotNull null
                }
                server
            } else {
                record
            }
        }
        .groupBy {
            it.culinaryText("store_code") to it.culinaryText("report_date")
        }
    // Each key must parse as a JSON array of exactly two elements. Any key that does not is
    // skipped.
    return cached.keys().asSequence().mapNotNull { key ->
        val parts = runCatching { JSONArray(key) }.getOrNull()
            ?: return@mapNotNull null
        if (parts.length() != 2) return@mapNotNull null
        // A null store is accepted. A non-null store must be a non-blank string of at most 64
        // characters with no control characters.
        val store = if (parts.isNull(0)) {
            null
        } else {
            (parts.opt(0) as? String)?.takeIf {
                it.isNotBlank() && it.length <= 64 && it.none(Char::isISOControl)
            } ?: return@mapNotNull null
        }
        val day = (parts.opt(1) as? String)
            ?.takeIf { shiftedCulinaryDay(it, 0) == it } ?: return@mapNotNull null
        val snapshot = cached.optJSONObject(key) ?: return@mapNotNull null
        if (snapshot.opt("_provisional") == true) return@mapNotNull null
        // With no store, the catalog is empty, so no ledger records can match.
        val catalog = if (store == null) {
            JSONArray()
        } else {
            snapshot.optJSONArray("catalog") ?: return@mapNotNull null
        }
        val products = (0 until catalog.length())
            .mapNotNull { catalog.optJSONObject(it)?.culinaryText("product_id") }
            .toSet()
        // A record is kept only if its slot matches a known wire value, its product is in the
        // catalog, and its stock is null or parses as a number. Interim records also need an
        // entry_id.
        val records = store?.let { ledgerRecords[it to day] }.orEmpty()
            .filter { record ->
                val slot = CulinarySlot.entries.firstOrNull {
                    it.wire == record.culinaryText("slot")
                } ?: return@filter false
                if (slot == CulinarySlot.Interim &&
                    record.culinaryText("entry_id") == null
                ) return@filter false
                val product = record.culinaryText("product_id") ?: return@filter false
                product in products && (
                    record.isNull("stock") ||
                        record.opt("stock")?.toString()?.toBigDecimalOrNull() != null
                    )
            }
        // The snapshot is rebuilt with only these fields, and filtered records replace any
        // originals.
        val normalized = JSONObject()
            .put("report_date", day)
            .put("server_time", snapshot.opt("server_time"))
            .put("can_edit", snapshot.opt("can_edit"))
            .put("stores", snapshot.opt("stores"))
            .put("policy", snapshot.opt("policy"))
            .put("catalog", catalog)
            .put("records", JSONArray(records))
        // A snapshot that fails to decode is dropped instead of aborting the whole import.
        try {
            CulinarySnapshot.decode(normalized, day, store)
        } catch (_: IOException) {
            null
        } catch (_: JSONException) {
            null
        }
    }.toList()
}
