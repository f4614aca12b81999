package com.bravilia.aa.nativeapp

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONArray

/** Operation ids the old Flutter app wrote for its queued picking marks. */
internal val flutterOperation = Regex("[A-Za-z0-9_.:-]+")

/**
 * Warehouse picking of one server: the server's list (warehouse/list) and the picking state kept
 * per account scope in the picking tables.
 */
class WarehouseRepository(
    database: SessionDatabase,
    internal val api: AuthApi,
    private val endpoint: String,
) {
    internal val dao = database.picking()

    private fun scope(session: Session) = culinaryScope(endpoint, session)

    /** The day's picking list with its report index; null when the server gives none. */
    internal suspend fun reportPickingSnapshot(session: Session, day: String): PickingSnapshot? =
        try {
            api.warehouseList(session, scope(session), day)
        } catch (_: AuthException) {
            null
        }

    /** Takes over the picking marks the old Flutter app still had queued for this account. */
    internal suspend fun importFlutterPending(context: Context, session: Session, flutterSession: Session?) {
        flutterSession ?: return
        val cache = FlutterWarehouseCache(context, endpoint, api).read(session)?.data ?: return
        val rows = cache.optJSONArray("items") ?: return
        val scope = scope(session)
        val stores = cache.optJSONArray("stores") ?: JSONArray()
        val available = (0 until stores.length()).mapNotNull { index ->
            val store = stores.optJSONObject(index) ?: return@mapNotNull null
            val code = store.optString("code").ifEmpty { return@mapNotNull null }
            PickingStore(scope, code, store.optString("title").ifEmpty { code })
        }.associateBy(PickingStore::code)
        importFlutterPending(rows, scope, available, cache)
    }

    /** The picking tables of this account: stores, items, collect access and the queued marks by item. */
    internal suspend fun snapshot(session: Session): PickingSnapshot {
        val scope = scope(session)
        return PickingSnapshot(
            dao.stores(scope),
            dao.items(scope),
            dao.access(scope)?.canCollect == true,
            dao.pending(scope).associateBy(PickingPending::requestId),
        )
    }

    /**
     * Reads the server's list into the picking tables and sends the queued marks. With [resolve], a
     * mark the server refused as a conflict is rebased on the item's version in the new list (or
     * dropped when the server already holds what it wanted) and sent again.
     */
    internal suspend fun refresh(session: Session, resolve: Boolean = false): PickingRefresh {
        val scope = scope(session)
        val list = try {
            api.warehouseList(session, scope)
        } catch (_: AuthException) {
            return PickingRefresh(listUnavailable = true)
        }
        dao.clearStores(scope)
        dao.putStores(list.stores)
        dao.clearItems(scope)
        dao.putItems(list.items)
        dao.putAccess(PickingAccess(scope, list.canCollect))
        if (resolve) {
            dao.pending(scope).filter(PickingPending::conflict).forEach { pending ->
                val item = list.items.firstOrNull { it.id == pending.requestId }
                val rebased = item?.let { pending.afterAcknowledgement(it.collected == true, it.version) }
                if (rebased == null) dao.removePending(scope, pending.requestId)
                else dao.putPending(rebased.copy(conflict = false))
            }
        }
        return PickingRefresh(listUnavailable = false, queue = sync(session))
    }

    /** Queues a mark of an item as collected or not; it is sent by [sync]. */
    internal suspend fun mark(session: Session, id: String, collected: Boolean) {
        val scope = scope(session)
        val item = dao.item(scope, id) ?: return
        val pending = dao.pending(scope, id)
        if (pending != null) dao.putPending(pending.copy(desired = collected))
        else if (item.collected != collected) dao.putPending(PickingPending(scope, id, collected, item.version))
    }

    /** Sends the queued marks that are not in conflict; null when none is queued. */
    internal suspend fun sync(session: Session): PickingSync? {
        val scope = scope(session)
        val candidates = dao.pending(scope).filterNot(PickingPending::conflict)
        if (candidates.isEmpty()) return null
        val results = coroutineScope { drainPendingResults(candidates, Semaphore(4), this@WarehouseRepository, session, scope) }
        return listOf(PickingSync.AccessDenied, PickingSync.Deferred, PickingSync.Conflict).firstOrNull { it in results }
            ?: PickingSync.Updated
    }

    /**
     * Sends one queued mark. Its operation id is kept until the server answers, so a mark sent again
     * after a lost answer is not applied twice.
     */
    internal suspend fun drainRequest(session: Session, scope: String, requestId: String): PickingSync {
        val pending = dao.pending(scope, requestId) ?: return PickingSync.Updated
        val item = dao.item(scope, requestId) ?: return PickingSync.Updated.also { dao.removePending(scope, requestId) }
        val attempt = if (pending.attempt != null) pending
            else pending.copy(attempt = UUID.randomUUID().toString(), submitted = pending.desired, submittedVersion = pending.baseVersion)
                .also { dao.putPending(it) }
        return try {
            val saved = api.savePicking(session, item, attempt)
            dao.putItems(listOf(saved))
            // A mark changed while this one was on its way stays queued, rebased on the saved version.
            val current = dao.pending(scope, requestId) ?: attempt
            val next = current.afterAcknowledgement(saved.collected == true, saved.version)
            if (next == null) dao.removePending(scope, requestId) else dao.putPending(next)
            PickingSync.Updated
        } catch (e: AuthException) {
            when (e.reason) {
                AuthFailure.Conflict -> PickingSync.Conflict.also { dao.putPending((dao.pending(scope, requestId) ?: attempt).copy(conflict = true)) }
                AuthFailure.AccessDenied, AuthFailure.InvalidCredentials -> PickingSync.AccessDenied
                else -> PickingSync.Deferred
            }
        }
    }
}
