/*
 * Room access to the scope flags: a save replaces any row with the same scope, and a read returns
 * null when no row exists.
 */
package com.bravilia.aa.nativeapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ArchiveAccessDao {
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun save(access: ArchiveAccess)

  @Query("SELECT allowed FROM archive_access WHERE scope = :scope")
  suspend fun allowed(scope: String): Boolean?
}
