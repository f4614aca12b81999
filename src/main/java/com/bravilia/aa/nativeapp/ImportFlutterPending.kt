/*
 * Imports pending picking rows from a JSON array into local storage, at most once per operation
 * id. Rows that are not pending, have a malformed or already imported operation, fail with
 * AuthException, lack a collected value or name an unavailable store are skipped. Each accepted
 * row stores a pending entry and marks its operation imported. New items and their stores are
 * gathered and written in the finally block, and access is saved from the cache flag only when
 * none exists.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONArray
import org.json.JSONObject

suspend fun WarehouseRepository.importFlutterPending(
    rows: JSONArray, scope: String, available: Map<String, PickingStore>, cache: JSONObject,
) {
    val items = mutableListOf<PickingItem>()
    val stores = linkedSetOf<PickingStore>()
    try {
        for (index in 0 until rows.length()) {
            val row = rows.optJSONObject(index) ?: continue
            if (row.opt("_pending") != true) continue
            val operation = row.opt("_operation") as? String ?: continue
            // Operation ids longer than 80 characters or not matching flutterOperation are skipped
            // before any database lookup.
            if (operation.length > 80 || !flutterOperation.matches(operation)) continue
            if (dao.hasFlutterImport(scope, operation)) continue
            val item = try { api.pickingItem(scope, row) } catch (_: AuthException) { continue }
            val value = item.collected ?: continue
            val store = available[item.store] ?: continue
            // Accepts versions from 0 up to Long.MAX_VALUE minus one.
            if (item.version !in 0..<Long.MAX_VALUE) continue
            if (dao.pending(scope, item.id) != null) continue
            val current = dao.item(scope, item.id)
            // An item already saved under a different store is left alone.
            if (current != null && current.store != item.store) continue
            // The stored item carries no collected value; the pending row holds it.
            if (current == null) items += item.copy(collected = null)
            stores += store
            dao.putPending(
                PickingPending(
                    scope, item.id, value, item.version, operation,
                    submitted = value, submittedVersion = item.version, conflict = row.opt("_conflict") == true,
                ),
            )
            // Recording the operation makes a later import skip this row at the hasFlutterImport
            // check.
            dao.finishFlutterImport(FlutterPickingImport(scope, operation))
        }
    } finally {
        // Items and stores of rows already imported are saved even when a later row ends the import.
        if (items.isNotEmpty()) dao.putItems(items)
        if (stores.isNotEmpty()) {
            val known = dao.stores(scope).mapTo(mutableSetOf(), PickingStore::code)
            // Only stores whose code is not yet saved for the scope are written.
            dao.putStores(stores.filterNot { it.code in known })
            if (dao.access(scope) == null) {
                dao.putAccess(PickingAccess(scope, cache.opt("can_collect") == true))
            }
        }
    }
}
