package com.bravilia.aa.nativeapp

import android.content.Context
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
}
