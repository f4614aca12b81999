/*
 * Applies one directory change to the cached store-level list, which is stored under an empty
 * front with kind "latest", and rewrites that cache entry. A denial on the store throws
 * AccessDenied before anything is read, and a missing entry falls back to invalidStorefront(). The
 * new list is saved with a fresh read time and returned with local summaries applied.
 */
package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun StorefrontRepository.updateDirectory(
    scope: String,
    store: String,
    replacement: Ref.ObjectRef<StorefrontEntry?>,
    change: StorefrontDirectoryChange,
): List<StorefrontEntry> {
    if (dao.hasDenial(scope, store, "")) throw AuthException(AuthFailure.AccessDenied)
    val cached = dao.read(scope, store, "", "latest") ?: invalidStorefront()
    val current = parseList(JSONObject(cached.payload), store).first
    // Update the matching entry or append the replacement; without one, drop the changed entry.
    val next = replacement.element?.let { item ->
        if (current.any { it.id == item.id }) current.map {
            if (it.id == item.id) {
                it.copy(
                    name = item.name,
                    description = item.description,
                    layout = item.layout ?: it.layout,
                    sortOrder = item.sortOrder,
                    manual = item.manual,
                )
            } else {
                it
            }
        } else {
            current + item
        }
    } ?: current.filterNot { it.id == change.id }
    dao.save(cached.copy(payload = storefrontListPayload(next, store).toString(), readAt = System.currentTimeMillis()))
    return withLocalSummaries(scope, store, next)
}
