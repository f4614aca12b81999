/*
 * Room access to the stored session row at slot 0 and the one-time Flutter import marker. Every
 * method suspends, so callers run it from a coroutine.
 */
package com.bravilia.aa.nativeapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SessionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(record: SessionRecord)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun finishImport(marker: FlutterSessionImport)

    @Query("SELECT * FROM active_session WHERE slot = 0")
    suspend fun load(): SessionRecord?

    @Query("SELECT EXISTS(SELECT 1 FROM flutter_session_import WHERE slot = 0)")
    suspend fun imported(): Boolean

    /**
     * The update applies only when the stored row matches all four identity columns. The returned
     * count is 0 when the row belongs to another account or no row is stored.
     */
    @Query(
        """UPDATE active_session SET branding = :branding WHERE slot = 0 AND endpoint = :endpoint
        AND organization = :organization AND actorId = :actorId AND username = :username"""
    )
    suspend fun saveBranding(
        endpoint: String,
        organization: String,
        actorId: String,
        username: String,
        branding: String,
    ): Int

    @Query("DELETE FROM active_session")
    suspend fun clear()
}
