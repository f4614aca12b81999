/*
 * Turns pending Flutter preorder outbox rows into local preorder drafts and folds Flutter preorder
 * views into the cached per-day boards, all inside one Room transaction. Outbox rows are first
 * validated one by one by flutterPreorderDraft, using boards already merged per day by
 * flutterPreorderBoards to fill in the report day and the store and product names. Boards are then
 * merged with any unused cached board for the same day, and rows older than the newest known
 * version are stripped before saving. Import records keyed by operation or day stop the same draft
 * or board from being imported twice.
 */
package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.math.BigDecimal
import java.util.UUID

/**
 * Imports pending preorder drafts from the Flutter sources into the draft table and, for a
 * matching and authorized culinary session, merges the Flutter preorder views into the board
 * cache. Each import is recorded so it runs only once.
 */
suspend fun SessionDatabase.importFlutterPreorders(
    endpoint: String,
    session: Session,
    flutterSession: Session,
    sources: List<JSONObject>,
) {
    val scope = culinaryScope(endpoint, session)
    val boardScope = culinaryScope(endpoint, session, true)
    val organization = session.profile.organization
    val boards = flutterPreorderBoards(sources, organization)
    // Rows from all sources are deduplicated twice: an id survives only if every copy of it is
    // equal, and then an operation survives only if one draft carries it. For example, the same id
    // seen with versions 2 and 3 drops both copies.
    val drafts = sources.flatMap { context ->
        val rows = context.optJSONArray("preorder_outbox") ?: return@flatMap emptyList()
        (0 until rows.length()).mapNotNull { index ->
            rows.optJSONObject(index)?.let { flutterPreorderDraft(scope, session.profile, boards, it) }
        }
    }.groupBy(CulinaryPreorderDraft::id)
        .mapNotNull { (_, values) -> values.distinct().singleOrNull() }
        .groupBy(CulinaryPreorderDraft::operation)
        .mapNotNull { (_, values) -> values.singleOrNull() }
    // Returning here means no transaction is opened when there is nothing to write.
    if (drafts.isEmpty() && boards.isEmpty()) return
    val importDrafts = culinaryDrafts()
    val outbox = culinaryPreorderDrafts()
    val cache = culinaryPreorders()
    withTransaction {
        // Imported drafts are queued after existing Flutter-ordered drafts: if the highest stored
        // order is 4, the next one gets 5, and an empty outbox starts at 0.
        var nextQueueOrder = if (drafts.isEmpty()) 0L else outbox.lastFlutterQueueOrder(scope)?.plus(1) ?: 0L
        for (draft in drafts) {
            val importKey = "preorder:${draft.operation}"
            val existing = outbox.draft(scope, draft.id)
            // For an operation that was already imported, nothing is re-saved. A stored draft with
            // that operation only gets a queue order if it lacks one.
            if (importDrafts.importedFromFlutter(scope, importKey)) {
                if (
                    existing != null &&
                    existing.operation == draft.operation &&
                    existing.flutterQueueOrder == null
                ) {
                    outbox.save(existing.copy(flutterQueueOrder = nextQueueOrder++))
                }
                continue
            }
            // A local draft with the same id is never overwritten, but the import is still
            // recorded, so the row will not be offered again.
            if (existing == null) {
                outbox.save(draft.copy(flutterQueueOrder = nextQueueOrder++))
            }
            importDrafts.recordFlutterImport(FlutterCulinaryDraftImportRecord(scope, importKey))
        }
        // The early returns below only end the board step, so drafts saved above are still
        // committed.
        if (boards.isEmpty()) return@withTransaction
        val activeSession = session.culinarySession
        if (activeSession.isNullOrBlank() || activeSession != flutterSession.culinarySession) {
            return@withTransaction
        }
        if (session.hasProtectedCulinaryRole && !session.hasCurrentCulinaryCredential()) {
            return@withTransaction
        }
        val cachedBoards = boards.keys.associateWith { cache.day(boardScope, it) }
        // Only cached boards that were never used (usedAt is 0) and still decode are merged with
        // the Flutter boards.
        val sourceBoards = cachedBoards.mapNotNull { (day, currentCache) ->
            if (currentCache == null || currentCache.usedAt != 0L) return@mapNotNull null
            day to (decodeFlutterPreorderBoard(JSONObject(currentCache.payload), day, organization)
                ?: return@mapNotNull null)
        }.toMap()
        // Versions come from both Flutter and cached boards, so a newer row in either one
        // supersedes older copies of that row.
        val latestVersions = latestFlutterPreorderVersions(boards.values + sourceBoards.values)
        var insertedBoard = false
        // Sorting by day makes the processing order the same on every run.
        for ((day, legacy) in boards.toSortedMap()) {
            val boardImportKey = "preorder-board-moved-receipts:$day"
            if (importDrafts.importedFromFlutter(boardScope, boardImportKey)) continue
            val cached = cachedBoards[day]
            // If the cache is unused, the cached board goes first in the list, so it wins version
            // ties. If there is no cache and no earlier board import, the Flutter board is used as
            // it is. In every other case nothing is written.
            val imported = if (cached != null && cached.usedAt == 0L) {
                mergeFlutterPreorderBoards(day, organization, listOf(sourceBoards[day], legacy).filterNotNull())
            } else if (
                cached == null &&
                !importDrafts.importedFromFlutter(boardScope, "preorder-board:$day") &&
                !importDrafts.importedFromFlutter(boardScope, "preorder-board-receipts:$day")
            ) {
                legacy
            } else {
                null
            }
            // The merge returns null when the reference data differs, and then nothing is saved.
            // The day is still recorded below, so it is not tried again.
            if (imported != null) {
                cache.save(
                    CulinaryCachedPreorders(
                        boardScope,
                        day,
                        removeSupersededFlutterPreorders(imported, latestVersions),
                        usedAt = 0,
                    ),
                )
                insertedBoard = true
            }
            importDrafts.recordFlutterImport(FlutterCulinaryDraftImportRecord(boardScope, boardImportKey))
        }
        // Pruning runs only after at least one board was written.
        if (insertedBoard) cache.prune(boardScope)
    }
}

/** Merges each day's preorder views across all sources; days whose boards disagree are dropped. */
internal fun flutterPreorderBoards(
    sources: List<JSONObject>,
    organization: String,
): Map<String, CulinaryPreorderBoard> =
    sources.flatMap { context ->
        val views = context.optJSONObject("preorder_views") ?: return@flatMap emptyList()
        views.keys().asSequence().mapNotNull { day ->
            val view = views.optJSONObject(day) ?: return@mapNotNull null
            // Only day keys that come back unchanged from shiftedCulinaryDay with offset 0 are
            // accepted.
            if (shiftedCulinaryDay(day, 0) != day) return@mapNotNull null
            // A view holding only "rows" is wrapped into a full board payload.
            val legacy = view.length() == 1 && view.has("rows")
            val payload = if (legacy) {
                JSONObject().put("report_date", day).put("stores", JSONArray()).put("rows", view.optJSONArray("rows"))
            } else {
                view
            }
            val board = decodeFlutterPreorderBoard(payload, day, organization) ?: return@mapNotNull null
            // A view with only rows is kept only if it has at least one row and none of its rows
            // carries a version.
            if (legacy && (board.rows.isEmpty() || board.rows.any { it.version != null })) return@mapNotNull null
            day to board
        }.toList()
    }.groupBy({ it.first }, { it.second })
        .mapNotNull { (day, boards) ->
            mergeFlutterPreorderBoards(day, organization, boards)?.let { day to it }
        }.toMap()

/** Highest known version of each preorder row across the given boards. */
internal fun latestFlutterPreorderVersions(boards: Collection<CulinaryPreorderBoard>): Map<String, Int> =
    buildMap {
        for (board in boards) {
            for (row in board.rows) {
                val version = row.version ?: continue
                // Rows without a version, or with version 0, never enter the map, because missing
                // entries count as 0. For example, row A seen at versions 2 and 5 maps to 5.
                if (version > (get(row.id) ?: 0)) put(row.id, version)
            }
        }
    }

/** Drops rows older than their latest known version and returns the board's cache JSON. */
internal fun removeSupersededFlutterPreorders(
    board: CulinaryPreorderBoard,
    latestVersions: Map<String, Int>,
): String {
    // A row without a version counts as version 0, and it is kept if it is at or above the latest
    // version. With A mapped to 5, a row A at version 3 is dropped.
    val rowIndexes = board.rows.indices.filter { index ->
        val row = board.rows[index]
        (row.version ?: 0) >= (latestVersions[row.id] ?: 0)
    }
    // When nothing is dropped, the original cache string is returned without re-serializing it.
    if (rowIndexes.size == board.rows.size) return board.cache
    val source = JSONObject(board.cache)
    val rows = source.getJSONArray("rows")
    // This relies on the cache's rows array lining up by index with board.rows.
    return source.put("rows", JSONArray(rowIndexes.map(rows::getJSONObject))).toString()
}

private fun mergeFlutterPreorderBoards(
    day: String,
    organization: String,
    boards: List<CulinaryPreorderBoard>,
): CulinaryPreorderBoard? {
    // Use the populated board as canonical only when all populated
    // boards have exactly identical reference data.
    val populated = boards.filter { it.stores.isNotEmpty() || it.catalog.isNotEmpty() }
    // The list must not be empty. If no board has stores or a catalog, the first board is the
    // canonical one.
    val canonical = populated.firstOrNull() ?: boards.first()
    if (populated.any { it.stores != canonical.stores || it.catalog != canonical.catalog }) {
        return null
    }
    // Putting the canonical board first means that, because the replacement test below is strict,
    // it keeps its row when versions tie.
    val ordered = sequenceOf(canonical)
        .plus(boards.asSequence().filterNot { it === canonical })
        .toList()
    // Keeps the highest-versioned row per id.
    val rowsById = linkedMapOf<String, Pair<Int, JSONObject>>()
    for (board in ordered) {
        val rows = JSONObject(board.cache).getJSONArray("rows")
        board.rows.forEachIndexed { index, row ->
            val version = row.version ?: 0
            val current = rowsById[row.id]
            // A newer version replaces the JSON stored for a row, but the linked map keeps that
            // row in the position where it was first seen.
            if (current == null || current.first < version) {
                rowsById[row.id] = version to rows.getJSONObject(index)
            }
        }
    }
    // The merged board takes its stores and catalog from the canonical cache and is decoded again,
    // so it has to pass validation once more.
    val merged = JSONObject(canonical.cache)
        .put("rows", JSONArray(rowsById.values.map { it.second }))
    return decodeFlutterPreorderBoard(merged, day, organization)
}

private fun decodeFlutterPreorderBoard(
    payload: JSONObject,
    day: String,
    organization: String,
): CulinaryPreorderBoard? =
    try {
        CulinaryPreorderBoard.decode(payload, day, organization)
    } catch (e: IOException) {
        // Only IOException is turned into null, so other exceptions from decoding are passed on.
        null
    }

internal fun flutterPreorderDraft(
    scope: String,
    profile: Profile,
    views: Map<String, CulinaryPreorderBoard>,
    row: JSONObject,
): CulinaryPreorderDraft? {
    // The flags must be the Boolean true, so a string such as "true" does not count.
    if (row.opt("_pending") != true) return null
    if (row.opt("created_by")?.toString() != profile.id) return null
    // A missing or null org_code is accepted, but any other value must match the profile's
    // organization.
    if (!row.isNull("org_code") && row.optString("org_code") != profile.organization) return null
    val id = row.culinaryText("id")
        ?.takeIf { it.length <= 128 && it.none(Char::isISOControl) }
        ?: return null
    // The value must be a UUID whose canonical form matches the input, ignoring case, so shortened
    // forms that UUID.fromString would still parse are rejected.
    val operation = row.culinaryText("operation_id")
        ?.takeIf { runCatching { UUID.fromString(it).toString().equals(it, ignoreCase = true) }.getOrDefault(false) }
        ?: return null
    // The value is parsed from its string form, so 3 passes but 3.0 gives "3.0" and is rejected.
    val version = row.opt("version")?.toString()
        ?.toIntOrNull()
        ?.takeIf { it >= 0 && it < Int.MAX_VALUE }
        ?: return null
    val targetDate = row.culinaryText("target_date")
        ?.takeIf { shiftedCulinaryDay(it, 0) == it }
        ?: return null
    val dueAt = row.culinaryText("due_at")
        ?.takeIf { it == "$targetDate 09:00" || it == "$targetDate 14:00" }
        ?: return null
    val storeCode = row.culinaryText("store_code") ?: return null
    val productId = row.culinaryText("product_id") ?: return null
    // For example, "2.500" becomes 2.5 and passes, while "0.0005" has scale 4 and is rejected.
    val quantity = row.opt("quantity_kg")
        ?.toString()
        ?.toBigDecimalOrNull()
        ?.stripTrailingZeros()
        ?.takeIf { it.signum() > 0 && it <= BigDecimal("1000000") && it.scale() <= 3 }
        ?: return null
    val state = row.culinaryText("state")?.takeIf { it == "active" || it == "cancelled" } ?: return null
    val note = row.culinaryText("note").orEmpty()
    if (note.codePointCount(0, note.length) > 500) return null
    // The report day is the day of the only board holding this id at this exact version. If no
    // board or several boards hold it, the target date is used.
    val reportDay = views.entries
        .filter { (_, board) -> board.rows.any { it.id == id && it.version == version } }
        .singleOrNull()
        ?.key
        ?: targetDate
    // The target date's board is preferred when looking up store and product names, and the raw
    // codes are used when no board or entry is found.
    val board = views[targetDate] ?: views[reportDay]
    return CulinaryPreorderDraft(
        scope = scope,
        id = id,
        operation = operation,
        version = version,
        sourceDay = reportDay,
        day = targetDate,
        storeCode = storeCode,
        store = board?.stores?.get(storeCode) ?: storeCode,
        productId = productId,
        product = row.culinaryText("product_name")
            ?: board?.catalog?.firstOrNull { it.id == productId }?.name
            ?: productId,
        due = dueAt,
        weight = quantity.toPlainString(),
        note = note,
        creator = row.culinaryText("created_name") ?: profile.fullName,
        cancelled = state == "cancelled",
        status = if (row.opt("_conflict") == true) {
            CulinaryPreorderDraftStatus.Conflict
        } else {
            CulinaryPreorderDraftStatus.Pending
        },
        failureMessage = row.culinaryText("_error"),
    )
}
