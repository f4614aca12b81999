/*
 * Suspending storage contract for drafts, found by scope together with a revision or by store,
 * article and day.
 */
package com.bravilia.aa.nativeapp

interface IlliquidsDraftDao {
    suspend fun put(draft: IlliquidsDraft)

    suspend fun list(scope: String): List<IlliquidsDraft>

    suspend fun current(scope: String, revision: String): IlliquidsDraft?

    suspend fun beginSave(scope: String, revision: String): Int

    suspend fun uploaded(scope: String, revision: String, url: String): Int

    suspend fun finish(scope: String, revision: String): Int

    /**
     * Searches within a scope by store, article and day instead of revision, and returns null when
     * nothing matches.
     */
    suspend fun find(
        scope: String,
        store: String,
        article: String,
        day: String,
    ): IlliquidsDraft?
}
