/*
 * Room data access for cached preorder days, looked up by scope and day text. Saving replaces any
 * row it conflicts with, reading returns null when nothing matches, revoke clears a whole scope,
 * and prune trims a scope by usedAt, newest first.
 */
package com.bravilia.aa.nativeapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CulinaryPreorderDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(day: CulinaryCachedPreorders)

    @Query("SELECT * FROM culinary_preorders WHERE scope = :scope AND day = :day")
    suspend fun day(scope: String, day: String): CulinaryCachedPreorders?

    @Query("DELETE FROM culinary_preorders WHERE scope = :scope")
    suspend fun revoke(scope: String)

    // Keeps only the 12 most recently used days for the scope
    @Query(
        """
        DELETE FROM culinary_preorders WHERE scope = :scope AND rowid NOT IN (
            SELECT rowid FROM culinary_preorders WHERE scope = :scope ORDER BY usedAt DESC, rowid DESC LIMIT 12
        )
    """,
    )
    suspend fun prune(scope: String)
}
