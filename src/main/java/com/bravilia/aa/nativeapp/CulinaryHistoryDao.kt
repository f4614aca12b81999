/*
 * Gives Room access to the culinary_history page cache, whose pages are looked up by scope, day,
 * store, product and before.
 */
package com.bravilia.aa.nativeapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CulinaryHistoryDao {
    /**
     * A conflicting row is replaced, so saving the same page again refreshes its payload and
     * usedAt.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(page: CulinaryCachedHistory)

    @Query("SELECT * FROM culinary_history WHERE scope = :scope AND day = :day AND store = :store AND product = :product AND before = :before")
    suspend fun page(scope: String, day: String, store: String, product: String, before: String): CulinaryCachedHistory?

    @Query("DELETE FROM culinary_history WHERE scope = :scope AND store = :store AND product = :product")
    suspend fun revoke(scope: String, store: String, product: String)

    /**
     * Keeps each scope's 24 most recently used rows and deletes the rest; on equal usedAt the
     * higher rowid is kept.
     */
    @Query("""
        DELETE FROM culinary_history WHERE scope = :scope AND rowid NOT IN (
            SELECT rowid FROM culinary_history WHERE scope = :scope ORDER BY usedAt DESC, rowid DESC LIMIT 24
        )
    """)
    suspend fun prune(scope: String)
}
