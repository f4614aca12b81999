/*
 * Declares Room access to report drafts keyed by scope, taskId and store: write replaces the draft
 * for its key, and read returns it or null.
 */
package com.bravilia.aa.nativeapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface StoreTaskReportDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun write(draft: StoreTaskReportDraft)

    @Query("SELECT * FROM store_task_report_drafts WHERE scope = :scope AND taskId = :taskId AND store = :store")
    suspend fun read(scope: String, taskId: String, store: String): StoreTaskReportDraft?

    @Query("""
        DELETE FROM store_task_report_drafts
        WHERE scope = :scope AND taskId = :task AND store = :store
          AND added = :added AND removed = :removed AND photos = :photos
    """)
    /**
     * Deletes the draft only if added, removed and photos still equal the passed text, and returns
     * the count deleted, which is 0 or 1.
     */
    suspend fun removeExact(
        scope: String,
        task: String,
        store: String,
        added: String,
        removed: String,
        photos: String,
    ): Int
}
