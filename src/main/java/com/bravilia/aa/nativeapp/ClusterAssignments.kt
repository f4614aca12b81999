/*
 * Stages one cluster value per product in private SharedPreferences under a session-scoped key
 * prefix, sends it through realtime assignment, and once it is saved records it in the catalog and
 * clears the staged entry. submit and replay share one Mutex, so staging, the remote call and
 * rollback never interleave between them; pending and pendingProducts read without it. Readers
 * ignore values that fail isClusterValue. Because submit stages before the remote call, an offline
 * or unavailable attempt stays stored for a later replay.
 */
package com.bravilia.aa.nativeapp

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class ClusterAssignments(
    context: Context,
    private val realtime: StorefrontEditLocks,
    private val catalog: ProductCatalog
) {
    private val prefs: SharedPreferences = context.getSharedPreferences("native_cluster_assignments", Context.MODE_PRIVATE)
    private val lock = Mutex()

    /**
     * pendingProducts and replay find a session's entries by this prefix and strip it to recover
     * the product name.
     */
    private fun prefix(session: Session) = "${culinaryScope("https://storefront.example", session)}:"

    suspend fun pending(session: Session, product: String) = withContext(Dispatchers.IO) {
        prefs.getString(prefix(session) + product, null)?.takeIf(::isClusterValue)
    }

    suspend fun pendingProducts(session: Session) = withContext(Dispatchers.IO) {
        val scope = prefix(session)
        prefs.all.asSequence()
            .filter { item -> item.key.startsWith(scope) && item.value is String && isClusterValue(item.value as String) }
            .map { item -> item.key.removePrefix(scope) }
            .toSet()
    }

    suspend fun submit(
        session: Session,
        product: String,
        value: String,
        offline: Boolean,
        isCurrent: () -> Boolean
    ): ClusterAssignment = lock.withLock {
        // Checked before staging, so a caller that is no longer current writes nothing.
        if (!isCurrent()) return@withLock ClusterAssignment.Rejected
        val key = prefix(session) + product
        // Kept for rollback; it is null when nothing was staged for this product.
        val previous = withContext(Dispatchers.IO) { prefs.getString(key, null) }
        // If staging fails to commit, no remote call has been made yet, so the attempt is simply
        // rejected.
        if (!withContext(Dispatchers.IO) { prefs.edit().putString(key, value).commit() }) return@withLock ClusterAssignment.Rejected
        val result = when {
            // The staged value is left in place, and the caller gets Queued rather than
            // Unavailable.
            offline || !isCurrent() -> ClusterAssignment.Unavailable
            else -> realtime.assignCluster(session, product, value, isCurrent)
        }
        when (result) {
            is ClusterAssignment.Saved -> {
                confirm(session, product, value, key)
                result
            }
            ClusterAssignment.Rejected -> {
                // Put back whatever was staged before this attempt.
                withContext(NonCancellable + Dispatchers.IO) {
                    // NonCancellable lets the restore finish even if the caller is cancelled;
                    // putting back a null previous removes the key.
                    prefs.edit().putString(key, previous).commit()
                }
                result
            }
            ClusterAssignment.Unavailable -> ClusterAssignment.Queued
            ClusterAssignment.Queued -> result
        }
    }

    suspend fun replay(
        session: Session,
        isCurrent: () -> Boolean
    ): Set<String> = lock.withLock {
        val scope = prefix(session)
        val values = withContext(Dispatchers.IO) {
            prefs.all.filterKeys { key -> key.startsWith(scope) }
        }
        val replayed = LinkedHashSet<String>()
        for ((key, value) in values) {
            if (!isCurrent()) break
            val product = key.removePrefix(scope)
            // Entries that are not valid cluster strings are skipped and kept.
            val cluster = (value as? String)?.takeIf(::isClusterValue) ?: continue
            // A rejected entry is dropped. Replay stops at the first other product that is not
            // saved and confirmed.
            val result = realtime.assignCluster(session, product, cluster, isCurrent)
            if (result == ClusterAssignment.Rejected) {
                withContext(NonCancellable + Dispatchers.IO) { prefs.edit().remove(key).commit() }
                continue
            }
            // Unavailable or Queued ends replay, leaving this entry and later ones staged.
            if (result !is ClusterAssignment.Saved) break
            if (!confirm(session, product, cluster, key)) break
            replayed.add(product)
        }
        replayed
    }

    /**
     * Returns whether the staged entry's removal committed; a SQLiteException from the catalog
     * does not prevent that removal.
     */
    private suspend fun confirm(session: Session, product: String, value: String, key: String): Boolean =
        withContext(NonCancellable + Dispatchers.IO) {
            try {
                catalog.saveCluster(session, product, value)
            } catch (e: SQLiteException) {
            }
            prefs.edit().remove(key).commit()
        }
}
