/*
 * Storage contract for task snapshots, keyed by a scope string.
 */
package com.bravilia.aa.nativeapp

interface StoreTaskDao {
    suspend fun read(scope: String): String?

    suspend fun put(snapshot: StoreTaskSnapshot)

    suspend fun clear(scope: String)
}
