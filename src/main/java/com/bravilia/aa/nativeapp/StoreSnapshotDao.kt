package com.bravilia.aa.nativeapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface StoreSnapshotDao {
    @Query("SELECT * FROM store_snapshot WHERE endpoint = :endpoint AND organization = :organization AND actorId = :actorId ORDER BY title, code")
    suspend fun directory(endpoint: String, organization: String, actorId: String): List<StoreSnapshot>

    /**
     * Null when the store is not in this user's cached directory.
     */
    @Query("SELECT title FROM store_snapshot WHERE endpoint = :endpoint AND organization = :organization AND actorId = :actorId AND code = :code")
    suspend fun title(endpoint: String, organization: String, actorId: String, code: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(stores: List<StoreSnapshot>)

    @Query("DELETE FROM store_snapshot WHERE endpoint = :endpoint AND organization = :organization AND actorId = :actorId")
    suspend fun clear(endpoint: String, organization: String, actorId: String)
}
