/*
 * Keeps each day's culinary overview in a Room database: one row per store, plus an aggregate row
 * stored under an empty store key. Reads from this cache follow rules for provisional rows and are
 * merged with local drafts, pending interim photos and summary receipts. Network refreshes,
 * no-delivery marks and fresh reads take a single mutex. Inside it, refreshLocked fetches, decodes
 * and writes in one transaction, and a newer confirmed cached row is kept over an older fetch. If
 * the server is unavailable for a single store, a provisional row is copied from an earlier
 * confirmed snapshot. Credential failures clear the scope's cache and receipts.
 */
package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class CulinaryOverviewRepository(
    private val database: SessionDatabase,
    private val api: AuthApi,
    private val endpoint: String,
) {
    /**
     * Both DAOs come from the same database, so a database.withTransaction block covers writes to
     * overview rows and summary receipts together.
     */
    private val dao = database.culinaryOverview()
    private val drafts = database.culinaryDrafts()
    // Serializes network refreshes with local overview writes.
    private val mutex = Mutex()

    /**
     * A null store means the aggregate view, which is looked up under the empty store key. A
     * direct row wins, and reading it records the access time through touch. Only when the
     * aggregate has no direct row is it built from that day's per-store rows.
     */
    suspend fun read(session: Session, day: String, store: String?): CulinarySnapshot? = withContext(Dispatchers.IO) {
        // A protected role without a current credential gets no cached overview.
        if (!api.isLoopbackFixture() && session.hasProtectedCulinaryRole && session.culinarySession != null && !session.hasCurrentCulinaryCredential()) return@withContext null
        // Overview rows use the scope built with the third argument true. Drafts use the
        // two-argument form, as report shows.
        val scope = culinaryScope(endpoint, session, true)
        val row = dao.snapshot(scope, day, store.orEmpty())
        if (row != null) {
            // Provisional rows are only shown on the current day.
            if (row.provisionalFrom != null && day != culinaryDay()) return@withContext null
            // A row that fails to decode yields null and does not fall through to the per-store
            // assembly.
            val snapshot = row.decodeSnapshot() ?: return@withContext null
            dao.touch(scope, day, store.orEmpty(), System.currentTimeMillis())
            return@withContext snapshot
        }
        // Only the aggregate view is assembled from the day's per-store rows.
        if (store != null) return@withContext null
        // Provisional store rows only count on the current day.
        val today = culinaryDay()
        val rows = dao.storesOnDay(scope, day).mapNotNull { it.decodeSnapshot() }.filterNot { cached ->
            cached.provisionalFrom != null && day != today
        }
        // The first decoded row supplies every field other than stores, such as server time and
        // canEdit. Example: with rows for stores A and B, the aggregate lists A and B. If two rows
        // list the same code, distinctBy keeps the first entry.
        val aggregate = rows.firstOrNull() ?: return@withContext null
        // The aggregate merges stores by code and carries no dishes or checks.
        aggregate.copy(stores = rows.flatMap { it.stores }.distinctBy { it.code }, dishes = emptyList(), checks = emptyList(), store = null, provisionalFrom = null)
    }

    /**
     * Runs in one transaction so the cached rows, drafts, interims and receipts are read together.
     * Each store in the base gets a summary built from its own cached row: that row's checks, the
     * drafts matching its dish catalog, and its receipts.
     */
    suspend fun report(session: Session, day: String, store: String?): CulinarySnapshot? = database.withTransaction {
        val base = read(session, day, store) ?: return@withTransaction null
        val scope = culinaryScope(endpoint, session, true)
        val draftScope = culinaryScope(endpoint, session)
        // A single-store view uses the base as its only materialized store. The aggregate decodes
        // every store row with the same provisional filter that read applies.
        val materializedStores = if (store != null) listOf(base) else dao.storesOnDay(scope, day).mapNotNull { it.decodeSnapshot() }.filterNot { cached ->
            cached.provisionalFrom != null && day != culinaryDay()
        }
        val storeDrafts = drafts.dayDrafts(draftScope, day).groupBy { it.store }
        // Pending interim photos replace their checks on an editable single-store view.
        val interims = if (!base.canEdit || store == null) {
            emptyMap()
        } else {
            val catalog = base.dishes.map { it.id }.toSet()
            // Interims are keyed by entry. Example: a base Interim check with entry e1 and a
            // pending interim for e1 means the check is dropped and a pending check under the
            // profile's full name is appended.
            database.culinaryInterims().pending(draftScope, day, store).filter { it.draft.product in catalog }.associateBy { it.entry }
        }
        val receipts = drafts.summaryReceipts(scope, day).groupBy { it.store }
        val selectedByCode = materializedStores.associateBy { it.store }
        val materializedChecks = base.checks.filterNot { it.slot == CulinarySlot.Interim && interims.containsKey(it.entry) }
        val pendingChecks = interims.values.map { it.asPendingCheck(session.profile.fullName) }
        base.copy(stores = base.stores.map { read ->
            val cache = selectedByCode[read.code]
            // Drafts count only where that store's own cached row is editable. A store with no
            // cached row gets no drafts and no checks.
            val products = if (cache?.canEdit != true) emptyList() else storeDrafts[read.code].orEmpty()
            val catalog = cache?.dishes?.map { it.id }?.toSet()
            val checks = cache?.checks.orEmpty()
            // If there is no cached row, catalog is null and orEmpty filters out every draft.
            read.withSummary(checks, products.filter { it.product in catalog.orEmpty() }, receipts[read.code].orEmpty())
        }, checks = materializedChecks + pendingChecks)
    }

    /**
     * Returns null if the draft's slot wire value matches no checkpoint slot, or if the draft is a
     * reset. The cached store row is preferred, and the passed snapshot is only the fallback.
     */
    suspend fun newSummaryFloor(session: Session, snapshot: CulinarySnapshot, draft: CulinaryDraft): Int? {
        val slot = CulinarySlot.checkpoints.firstOrNull { it.wire == draft.slot } ?: return null
        // Reset drafts get no floor.
        if (draft.reset) return null
        val scope = culinaryScope(endpoint, session, true)
        val cached = dao.snapshot(scope, draft.day, draft.store)?.decodeSnapshot() ?: snapshot
        val products = cached.dishes.map { it.id }.toSet()
        // Surviving drafts use draft.scope as given and must share the slot and still be in the
        // catalog.
        val surviving = drafts.list(draft.scope, draft.day, draft.store).filter { it.slot == draft.slot && it.product in products }
        val receipts = drafts.summaryReceipts(scope, draft.day).filter { it.store == draft.store && it.slot == draft.slot }
        // Highest complete count for the store across the aggregate and the store snapshot.
        val candidates = listOfNotNull(dao.snapshot(scope, draft.day, "")?.decodeSnapshot(), cached)
        // Example: the aggregate row reports 7 complete for the store and the store row reports 5,
        // so observed is 7. If neither row lists the store or the slot, observed is 0.
        val observed = candidates.mapNotNull { it.stores.firstOrNull { store -> store.code == draft.store }?.counts?.get(slot)?.complete?.toInt() }.maxOrNull() ?: 0
        return culinarySummaryFloor(slot, draft.product, observed, cached.checks, surviving, receipts)
    }

    /**
     * The source is the first row from earlierConfirmed that decodes with a non-empty dish list.
     * Its payload is reused with the new report_date, no records, and only this store's code,
     * title and total count.
     */
    private suspend fun provisionStore(scope: String, day: String, store: String) {
        // Provisional rows are only written for the current day.
        if (day != culinaryDay()) return
        // An existing row for the store is kept.
        if (dao.snapshot(scope, day, store) != null) return
        val source = dao.earlierConfirmed(scope, day, store).firstNotNullOfOrNull { it.decodeSnapshot()?.takeIf { snapshot -> snapshot.dishes.isNotEmpty() } } ?: return
        val stores = source.stores.filter { it.code == store }.map { JSONObject().put("code", it.code).put("title", it.title).put("total_count", it.total) }
        val payload = JSONObject(source.cachePayload)
            .put("report_date", day)
            .put("records", JSONArray())
            .put("stores", JSONArray(stores))
        // Cached catalog entries carry no mean rule counts.
        for (index in 0 until payload.getJSONArray("catalog").length()) payload.getJSONArray("catalog").getJSONObject(index).remove("mean_rule_count")
        // Checked before writing, so a cancelled refresh leaves no provisional row.
        coroutineContext.ensureActive()
        database.withTransaction {
            // A row written in the meantime wins over the provisional copy.
            if (dao.snapshot(scope, day, store) != null) return@withTransaction
            dao.save(
                CulinaryCachedOverview(
                    scope,
                    day,
                    store,
                    source.serverTime,
                    payload.toString(),
                    System.currentTimeMillis(),
                    source.day,
                ),
            )
            // Store-row pruning runs right after the insert, inside the same transaction.
            dao.pruneStores(scope)
        }
    }

    /**
     * Drops the snapshot and returns only the result code.
     */
    suspend fun refresh(session: Session, day: String, store: String?) = refreshForDisplay(session, day, store).result

    /**
     * The lock is taken before switching to IO. The mutex is not reentrant, so code already
     * holding it must call refreshLocked directly.
     */
    suspend fun refreshForDisplay(session: Session, day: String, store: String?): CulinaryRefresh = mutex.withLock { withContext(Dispatchers.IO) {
        refreshLocked(session, day, store)
    } }

        /**
         * The server call comes first, so if it throws, the cached row is left unchanged. When
         * there is no cached store row, the local patch is skipped. The report is built while the
         * mutex is still held.
         */
        suspend fun markNoDelivery(session: Session, day: String, store: String, product: String, slot: CulinarySlot, marked: Boolean, serverSupportsNoDelivery: Boolean): CulinarySnapshot? = mutex.withLock {
            val scope = culinaryScope(endpoint, session, true)
            api.markCulinaryNoDelivery(session, day, store, product, slot, marked, serverSupportsNoDelivery)
            database.withTransaction {
                val row = dao.snapshot(scope, day, store) ?: return@withTransaction
                val payload = JSONObject(row.payload)
                payload.updateCulinaryNoDelivery(day, store, product, slot, marked)
                dao.save(row.copy(payload = payload.toString()))
            }
            report(session, day, store)
        }

    suspend fun freshStore(session: Session, day: String, store: String?): CulinarySnapshot? = mutex.withLock {
        // Only a confirmed fresh read is returned.
        val refreshed = withContext(Dispatchers.IO) { refreshLocked(session, day, store, requireFresh = true) }
        // Returns null when the cache already held a newer row or when any failure occurred. On
        // success the value is read back through read, so the caller sees the row as stored.
        if (refreshed.result != CulinaryReadResult.Updated) null else read(session, day, store)
    }

    // Caller holds the mutex.
    private suspend fun refreshLocked(session: Session, day: String, store: String?, requireFresh: Boolean = false): CulinaryRefresh {
        val scope = culinaryScope(endpoint, session, true)
        try {
            val payload = api.culinaryOverview(session, day, store)
            // Decoding can throw JSONException, which is caught below and reported as
            // InvalidResponse.
            val decoded = CulinarySnapshot.decode(payload, day, store, session.canViewCulinaryMeans)
            coroutineContext.ensureActive()
            val write = database.withTransaction<Boolean?> {
                val at = System.currentTimeMillis()
                val current = dao.snapshot(scope, day, store.orEmpty())
                // Only a confirmed row with a strictly newer server time is kept. Example: cached
                // 200 and fetched 150 means the row is only touched; fetched 200 overwrites it. A
                // provisional row is always overwritten.
                val differentFetch = current != null && current.provisionalFrom == null && current.serverTime > decoded.serverTime
                // A fresh read was required but the cache already holds a newer one.
                if (requireFresh && differentFetch) return@withTransaction null
                if (differentFetch) {
                    dao.touch(scope, day, store.orEmpty(), at)
                } else {
                    dao.save(
                        CulinaryCachedOverview(
                            scope = scope,
                            day = day,
                            store = store.orEmpty(),
                            serverTime = decoded.serverTime,
                            payload = decoded.cachePayload,
                            usedAt = at,
                        ),
                    )
                    // Covered receipts are retired only after an aggregate write.
                    if (store == null) retireReceipts(scope, decoded)
                }
                // Pruning runs on both branches: summaries after an aggregate refresh, store rows
                // after a store refresh.
                if (store == null) dao.pruneSummaries(scope) else dao.pruneStores(scope)
                !differentFetch
            }
            if (write == null) return CulinaryRefresh(CulinaryReadResult.InvalidResponse)
            // The snapshot is passed on only when it was written. If a newer cached row was kept,
            // the result is Updated with a null snapshot, and callers must read the cache.
            return CulinaryRefresh(CulinaryReadResult.Updated, decoded.takeIf { write })
        } catch (exception: AuthException) {
            // Access denied or invalid credentials wipe the scope's overview rows and summary
            // receipts together.
            if (exception.reason == AuthFailure.AccessDenied || exception.reason == AuthFailure.InvalidCredentials) {
                database.withTransaction {
                    dao.clear(scope)
                    drafts.clearSummaryReceipts(scope)
                }
                return CulinaryRefresh(CulinaryReadResult.AccessDenied)
            }
            // Rate limiting leaves the cache untouched.
            if (exception.statusCode == 429) return CulinaryRefresh(CulinaryReadResult.RateLimited)
            // Any other failure except Unavailable is reported as an invalid response.
            if (exception.reason != AuthFailure.Unavailable) return CulinaryRefresh(CulinaryReadResult.InvalidResponse)
            // An unavailable server falls back to a provisional copy for a single store.
            if (!requireFresh && store != null) provisionStore(scope, day, store)
            return CulinaryRefresh(CulinaryReadResult.Unavailable)
        } catch (_: IOException) {
            return CulinaryRefresh(CulinaryReadResult.InvalidResponse)
        } catch (_: JSONException) {
            return CulinaryRefresh(CulinaryReadResult.InvalidResponse)
        }
    }

    /**
     * Deletes each receipt whose store's complete count for the slot in the fresh aggregate has
     * reached the receipt's floor. Example: with floor 5, a count of 5 deletes it and a count of 4
     * keeps it. Receipts with an unknown slot, a store missing from the network response, or no
     * count are kept.
     */
    private suspend fun retireReceipts(scope: String, network: CulinarySnapshot) {
        val stores = network.stores.associateBy { it.code }
        drafts.summaryReceipts(scope, network.day).forEach { receipt ->
            val slot = CulinarySlot.checkpoints.firstOrNull { it.wire == receipt.slot } ?: return@forEach
            val store = stores[receipt.store] ?: return@forEach
            if ((store.counts?.get(slot)?.complete ?: return@forEach) >= receipt.floor) {
                drafts.deleteSummaryReceipt(receipt.scope, receipt.day, receipt.store, receipt.product, receipt.slot)
            }
        }
        // Receipts older than 30 days are pruned.
        val horizon = shiftedCulinaryDay(culinaryDay(), -30) ?: return
        drafts.pruneSummaryReceipts(scope, horizon)
    }
}
