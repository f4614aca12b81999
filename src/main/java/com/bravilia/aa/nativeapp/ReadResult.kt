/*
 * Saves a freshly decoded result and returns its value. With a merge function, the cached entry of
 * the same kind is decoded and merged with the new value first.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONObject

internal suspend fun <T> readResult(
    merge: ((T?, T) -> Pair<T, JSONObject>?)?,
    decoded: Pair<T, JSONObject>,
    repository: StorefrontRepository,
    scope: String,
    store: String,
    front: String,
    kind: String,
    decode: (CachedStorefront?) -> T?,
): T {
    val dao = repository.dao
    val typed: Pair<T, JSONObject> = if (merge == null) {
        decoded
    } else {
        val cached = repository.dao.read(scope, store, front, kind)
        // A null merge result keeps the fresh decoded pair, so only the new payload is stored.
        merge(repository.readCache(decode, cached), decoded.first) ?: decoded
    }
    val (value, stored) = typed
    // The denial is cleared before saving, so a later read of this front is no longer treated as
    // denied.
    dao.clearDenial(scope, store, front)
    dao.save(CachedStorefront(scope, store, front, kind, stored.toString(), System.currentTimeMillis()))
    dao.prune(scope)
    return value
}
