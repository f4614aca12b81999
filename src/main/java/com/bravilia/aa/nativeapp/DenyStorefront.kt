/*
 * Revokes one report, or with an empty front the whole store and its assortment, then caches a
 * "denied" entry for it.
 */
package com.bravilia.aa.nativeapp

internal suspend fun StorefrontRepository.denyStorefront(scope: String, store: String, front: String) {
    if (front.isNotEmpty()) dao.revokeReport(scope, store, front) else {
        dao.revokeStore(scope, store)
        dao.clearAssortment(scope, store)
    }
    dao.save(CachedStorefront(scope, store, front, "denied", "{}", System.currentTimeMillis()))
}
