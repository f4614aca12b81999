/*
 * Validates storefront responses for one store (a list, a single report, a report history), turns
 * them into entries and reports, and re-serializes each accepted result into a normalized JSON
 * payload returned beside it. Any mismatch or malformed row ends in invalidStorefront, so a
 * response is accepted whole or not at all. parseReport and parseHistory send every row through
 * parseReportRow, which checks store and storefront, merges repeated articles and resolves photo
 * addresses. preserveNewerStorefrontSummaries overlays cached list rows whose recorded time is
 * later than the remote one and rebuilds the list payload through storefrontListPayload.
 */
package com.bravilia.aa.nativeapp

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Returns false when either value fails to parse, so two unreadable timestamps never count as the
 * same creation; otherwise it compares the parsed values, not the raw text.
 */
internal fun NoSalesTimestampParser.sameStorefrontCreation(first: String?, second: String?): Boolean {
    val left = instant(first, true) ?: return false
    val right = instant(second, true) ?: return false
    return left == right
}

/**
 * Merges cached summaries that were recorded later than their remote rows into the
 * remote list. Returns null when nothing differs from the remote list.
 */
internal fun preserveNewerStorefrontSummaries(
    cached: List<StorefrontEntry>,
    remote: List<StorefrontEntry>,
    store: String
): Pair<List<StorefrontEntry>, JSONObject>? {
    // A null result tells the caller to keep the remote list unchanged.
    if (cached.isEmpty() || remote.isEmpty()) return null
    // If the cache holds an id twice, the later cached entry wins.
    val cachedById = cached.associateBy { it.id }
    val parser = NoSalesTimestampParser()
    val merged = remote.map { row ->
        val local = cachedById[row.id] ?: return@map row
        // A row whose local or remote timestamp cannot be parsed stays as the remote row.
        val localAt = parser.instant(local.recordedAt) ?: return@map row
        val remoteAt = parser.instant(row.recordedAt) ?: return@map row
        // The cached time must be strictly later; equal times keep the remote row.
        val hasNewerReadModel = localAt > remoteAt
        if (!hasNewerReadModel) return@map row
        // Complete the row from the newer cached summary, keeping remote values
        // where the cache has none.
        row.copy(
            faces = local.faces ?: row.faces,
            articles = local.articles ?: row.articles,
            revenue = local.revenue ?: row.revenue,
            author = local.author ?: row.author,
            recordedAt = local.recordedAt,
            hasPhoto = local.hasPhoto || row.hasPhoto
        )
    }
    // Compared by value, so this is also null when every overlaid row equals its remote row.
    if (merged == remote) return null
    return merged to storefrontListPayload(merged, store)
}

/**
 * Builds the same items/count shape that parseList returns, so a merged list can stand in for a
 * parsed one.
 */
internal fun storefrontListPayload(
    entries: List<StorefrontEntry>,
    store: String
): JSONObject = JSONObject()
    .put("items", JSONArray(entries.map { it.directoryRow(store) }))
    .put("count", entries.size)

internal fun parseList(data: JSONObject, store: String): Pair<List<StorefrontEntry>, JSONObject> {
    val sourceRows = data.optJSONArray("items") ?: invalidStorefront()
    val reportedCount = data.opt("count")?.toString()?.toIntOrNull()
    // The count may arrive as a number or as text; for example, count "3" with two items rejects
    // the response, while a missing count skips the check.
    if (sourceRows.length() > 10_000 || (reportedCount != null && reportedCount != sourceRows.length())) {
        invalidStorefront()
    }
    val ids = LinkedHashSet<String>()
    val wireRows = JSONArray()
    val entries = buildList {
        for (index in 0 until sourceRows.length()) {
            val row = sourceRows.optJSONObject(index) ?: invalidStorefront()
            val id = row.storefrontText("id") ?: invalidStorefront()
            val name = row.storefrontText("name") ?: invalidStorefront()
            // Ids are recorded before the inactive check, so a duplicate id fails the whole list
            // even when one copy is inactive.
            if (row.storefrontText("store_code") != store || !ids.add(id)) {
                invalidStorefront()
            }
            // Only an explicit 0 hides a row; a missing, negative or non-numeric is_active counts
            // as active.
            if ((row.storefrontCount("is_active") ?: 1) == 0) continue
            val entry = StorefrontEntry(
                id = id, name = name,
                description = row.storefrontText("description"),
                articles = row.storefrontCount("articles_total"),
                faces = row.storefrontText("faces_total")?.toLongOrNull()?.takeIf { it >= 0 },
                revenue = row.storefrontNumber("revenue"),
                author = row.storefrontText("last_report_user"),
                recordedAt = row.storefrontText("last_report_at"),
                hasPhoto = row.storefrontCount("has_photo") == 1 || row.opt("has_photo") == true,
                layout = row.storefrontLayoutForCache(),
                sortOrder = row.storefrontCount("sort_order") ?: 0,
                manual = row.storefrontCount("is_manual") == 1 || row.opt("is_manual") == true
            )
            add(entry)
            // The payload is rebuilt from the normalized entry and leaves out inactive rows, so
            // its count can be lower than the reported one.
            wireRows.put(entry.directoryRow(store))
        }
    }
    return entries to JSONObject().put("items", wireRows).put("count", wireRows.length())
}

internal fun parseReport(
    data: JSONObject, store: String, front: String, endpoint: String
): Pair<StorefrontReportPage, JSONObject> {
    // The key must be present; an explicit null is a valid page with no report.
    if (!data.has("report")) invalidStorefront()
    if (data.isNull("report")) {
        return StorefrontReportPage(null) to JSONObject().put("report", JSONObject.NULL)
    }
    val row = data.optJSONObject("report") ?: invalidStorefront()
    val (report, payload) = parseReportRow(row, store, front, endpoint)
    return StorefrontReportPage(report) to JSONObject().put("report", payload)
}

/** Returns the history rows after checking their size and reported count. */
internal fun storefrontHistoryRows(data: JSONObject): JSONArray {
    val rows = data.optJSONArray("items") ?: invalidStorefront()
    val reportedCount = data.opt("count")?.toString()?.toIntOrNull()
    // History responses are capped at 100 rows, unlike the 10,000 allowed for lists.
    if (rows.length() > 100 ||
        (reportedCount != null && reportedCount != rows.length())) {
        invalidStorefront()
    }
    return rows
}

internal fun parseHistory(
    data: JSONObject, store: String, front: String, endpoint: String
): Pair<List<StorefrontReport>, JSONObject> {
    val rows = storefrontHistoryRows(data)
    val ids = LinkedHashSet<String>()
    val wireRows = JSONArray()
    val reports = buildList {
        for (index in 0 until rows.length()) {
            val source = rows.optJSONObject(index) ?: invalidStorefront()
            val (report, payload) = parseReportRow(source, store, front, endpoint)
            // Duplicate ids are rejected even for reports that are then dropped as empty.
            if (!ids.add(report.id)) invalidStorefront()
            if (report.items.isNotEmpty() || report.photos.isNotEmpty()) {
                // Payload rows keep the source order; only the returned list is re-sorted.
                wireRows.put(payload)
                add(report)
            }
        }
    }.sortedByDescending { it.timestamp }
    // Only reports with items or photos are kept, newest first.
    return reports to JSONObject().put("items", wireRows).put("count", wireRows.length())
}

fun parseReportRow(
    source: JSONObject, store: String, front: String, endpoint: String,
    allowMigratedPhotos: Boolean = false
): Pair<StorefrontReport, JSONObject> {
    // Both the store and the storefront must match the request.
    if (source.storefrontText("store_code") != store ||
        source.storefrontText("storefront_id") != front) invalidStorefront()
    val id = source.storefrontText("id") ?: invalidStorefront()
    val created = source.storefrontText("created_at") ?: invalidStorefront()
    // Items may be an array, missing or null (both read as empty), or JSON text; blank text reads
    // as empty, and any other type is rejected.
    val sourceItems = source.optJSONArray("items") ?: when {
        source.isNull("items") -> JSONArray()
        else -> {
            val text = source.opt("items") as? String ?: invalidStorefront()
            if (text.isBlank()) JSONArray() else JSONArray(text)
        }
    }
    if (sourceItems.length() > 25_000) invalidStorefront()
    val wireItems = JSONArray()
    val parsed = (0 until sourceItems.length()).map { index ->
        val item = sourceItems.optJSONObject(index) ?: invalidStorefront()
        val article = item.storefrontText("product_id") ?: invalidStorefront()
        // Defaults: the name falls back to the article, missing faces to 1 and a missing price to
        // 0.0.
        StorefrontItem(
            article, item.storefrontText("product_name") ?: article,
            item.storefrontText("barcode").orEmpty(),
            item.storefrontText("faces")?.toLongOrNull() ?: 1L,
            item.storefrontNumber("price") ?: 0.0,
            item.storefrontText("status"),
            item.storefrontText("cluster_status")
        ).also { wireItems.put(it.wireRow()) }
    }
    val author = source.storefrontText("user_full_name")
    val updated = source.storefrontText("updated_at")
    val photos = source.storefrontPhotos(endpoint, allowMigratedPhotos)

    // Rows with the same article collapse into the first one, with faces summed and overflow
    // rejected; for example, 2 and 3 give 5, while -4 and 1 give -3, which the next step raises to
    // 1. The result is sorted by lower-cased name.
    val merged = parsed.fold(linkedMapOf<String, StorefrontItem>()) { rows, item ->
        val current = rows[item.article]
        rows[item.article] = if (current == null) item else current.copy(
            faces = try { Math.addExact(current.faces, item.faces) }
                catch (_: ArithmeticException) { invalidStorefront() }
        )
        rows
    }.values.map { it.copy(faces = it.faces.coerceAtLeast(1)) }
        .sortedBy { it.name.lowercase() }
    val report = StorefrontReport(id, created, updated, author, merged, photos)
    // The payload carries the items as read from the source, before merging and sorting.
    return report to storefrontReportPayload(report, store, front, wireItems)
}

internal fun StorefrontItem.wireRow(): JSONObject = JSONObject()
    .put("product_id", article).put("product_name", name).put("barcode", barcode)
    .put("faces", faces).put("price", price).put("status", status)
    .put("cluster_status", cluster)

/**
 * A fixed zone and Locale.ROOT keep the text independent of device settings; 12:00:00 UTC formats
 * as 15:00:00.
 */
internal fun storefrontTimestamp(now: Date): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("Europe/Moscow")
    }.format(now)

internal fun storefrontReportPayload(
    report: StorefrontReport, store: String, front: String, items: JSONArray
): JSONObject = JSONObject()
    .put("id", report.id).put("store_code", store).put("storefront_id", front)
    .put("created_at", report.createdAt).put("updated_at", report.updatedAt)
    .put("user_full_name", report.author)
    .put("items", items).put("photos", JSONArray(report.photos))

private fun JSONObject.storefrontPhotos(
    endpoint: String, allowMigratedPhotos: Boolean
): List<String> {
    // Photos may be an array or JSON text; unparseable text or any other type yields no photos
    // rather than an error.
    val values = when (val raw = opt("photos")) {
        is String -> try { JSONArray(raw) } catch (_: JSONException) { return emptyList() }
        is JSONArray -> raw
        else -> return emptyList()
    }
    return (0 until values.length()).mapNotNull { index ->
        val value = values.opt(index) as? String ?: return@mapNotNull null
        // A raw address is kept only when it cannot be resolved remotely, migrated photos are
        // allowed and it is a valid flutter-photo id.
        storefrontRemotePhoto(endpoint, value)
            ?: value.takeIf { allowMigratedPhotos && flutterStorefrontPhotoId(it) != null }
    }
}

/**
 * Resolves a photo address to its media path, or to the archive URI when the
 * address points through the archive.
 */
fun storefrontRemotePhoto(endpoint: String, address: String): String? =
    storefrontMediaPath(endpoint, address)
        ?: ArchivePhotoSource.parse(address)?.takeIf { it.throughArchive }?.uri?.toASCIIString()

/** Returns the UUID of a `flutter-photo:` address, or null when it is not a valid one. */
fun flutterStorefrontPhotoId(address: String): String? {
    if (!address.startsWith("flutter-photo:")) return null
    val id = address.removePrefix("flutter-photo:")
    // UUID.fromString also accepts non-canonical text such as upper-case digits; requiring the
    // canonical string to equal the input rejects those.
    return runCatching { UUID.fromString(id).toString() }.getOrNull()?.takeIf { it == id }
}

fun JSONObject.storefrontText(key: String): String? {
    // A JSON null counts as absent.
    val raw = opt(key)?.takeIf { it != JSONObject.NULL } ?: return null
    // Numbers are turned into text, so numeric fields work whether they are sent as strings or as
    // numbers; blank text and other types give null.
    return when (raw) {
        is String -> raw.trim().takeIf(String::isNotEmpty)
        is Number -> raw.toString().trim().takeIf(String::isNotEmpty)
        else -> null
    }
}

/**
 * Negative and non-integer values give null; a number sent as 1.0 becomes "1.0" and is rejected
 * too.
 */
private fun JSONObject.storefrontCount(key: String): Int? =
    storefrontText(key)?.toIntOrNull()?.takeIf { it >= 0 }

/**
 * NaN and infinite values are treated as absent.
 */
private fun JSONObject.storefrontNumber(key: String): Double? =
    storefrontText(key)?.toDoubleOrNull()?.takeIf { it.isFinite() }

/**
 * Every validation failure in this code ends here with the same IOException.
 */
internal fun invalidStorefront(): Nothing =
    throw IOException("Storefront response does not match the requested store")
