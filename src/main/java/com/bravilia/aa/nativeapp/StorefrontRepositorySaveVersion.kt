/*
 * Saves a storefront entry's JSON snapshot as a local version under the given scope and store,
 * stamped with the time.
 */
package com.bravilia.aa.nativeapp

import java.util.Date
import org.json.JSONObject

internal suspend fun StorefrontRepository.saveVersionLocal(
    scope: String,
    store: String,
    entry: StorefrontEntry,
    id: String,
    now: Date,
    wire: JSONObject,
) {
    // The denial check runs first, so nothing is written for a denied entry.
    if (dao.hasDenial(scope, store, entry.id)) throw AuthException(AuthFailure.AccessDenied)
    val version = StorefrontLocalVersion(scope, store, entry.id, id, now.time, wire.toString())
    dao.saveVersion(version)
}
