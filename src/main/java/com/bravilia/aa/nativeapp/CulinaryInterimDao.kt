/*
 * Suspending data access for interim photos within a scope: save a row, look one up by entry, or
 * list pending rows, optionally by day and store.
 */
package com.bravilia.aa.nativeapp

interface CulinaryInterimDao {
    suspend fun save(row: CulinaryInterimPhoto)

    suspend fun photo(scope: String, entry: String): CulinaryInterimPhoto?

    suspend fun pending(scope: String): List<CulinaryInterimPhoto>

    suspend fun pending(scope: String, day: String, store: String): List<CulinaryInterimPhoto>
}
