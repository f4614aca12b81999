/*
 * Gives Room access to the culinary tables, and every query is filtered by scope. It covers drafts
 * (culinary_draft), posted checks (culinary_posting_check), summary receipts and the
 * flutter_culinary_draft_import log. Saving a draft, a posting or a receipt replaces the row with
 * the same key, while recording an import aborts on a duplicate, so importedFromFlutter is the way
 * to test first. Deletes range from one receipt by its full key to every receipt of a scope.
 */
package com.bravilia.aa.nativeapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CulinaryDraftDao {
    /**
     * Aborts on a pair already recorded.
     */
    @Insert
    suspend fun recordFlutterImport(record: FlutterCulinaryDraftImportRecord)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveSummaryReceipt(receipt: CulinarySummaryReceipt)

    /**
     * Replaces the draft with the same scope, day, store, product and slot, so saving again edits
     * it in place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(draft: CulinaryDraft)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun savePosting(post: CulinaryPostingCheck)

    /**
     * True once recordFlutterImport has stored this scope and operation.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM flutter_culinary_draft_import WHERE scope = :scope AND operation = :operation)")
    suspend fun importedFromFlutter(scope: String, operation: String): Boolean

    /**
     * The key columns after capturedAt give a stable order when two drafts share a capture time.
     */
    @Query("SELECT * FROM culinary_draft WHERE scope = :scope ORDER BY capturedAt, day, store, product, slot")
    suspend fun accountDrafts(scope: String): List<CulinaryDraft>

    @Query("SELECT * FROM culinary_draft WHERE scope = :scope AND day = :day AND store = :store ORDER BY capturedAt, product, slot")
    suspend fun list(scope: String, day: String, store: String): List<CulinaryDraft>

    @Query("SELECT * FROM culinary_draft WHERE scope = :scope AND day = :day")
    suspend fun dayDrafts(scope: String, day: String): List<CulinaryDraft>

    @Query("SELECT * FROM culinary_summary_receipt WHERE scope = :scope AND day = :day")
    suspend fun summaryReceipts(scope: String, day: String): List<CulinarySummaryReceipt>

    /**
     * These five columns are the full primary key, so there is at most one row, and null when
     * there is none.
     */
    @Query("SELECT * FROM culinary_draft WHERE scope = :scope AND day = :day AND store = :store AND product = :product AND slot = :slot")
    suspend fun draft(scope: String, day: String, store: String, product: String, slot: String): CulinaryDraft?

    @Query("SELECT * FROM culinary_posting_check WHERE scope = :scope AND day = :day AND store = :store AND product = :product AND slot = :slot")
    suspend fun posting(scope: String, day: String, store: String, product: String, slot: String): CulinaryPostingCheck?

    @Query("SELECT * FROM culinary_posting_check WHERE scope = :scope")
    suspend fun accountPosts(scope: String): List<CulinaryPostingCheck>

    /**
     * True when a draft or a posting of this scope, in either table, still names this local photo
     * file.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM culinary_draft WHERE scope = :scope AND localPhoto = :photo UNION ALL SELECT 1 FROM culinary_posting_check WHERE scope = :scope AND localPhoto = :photo)")
    suspend fun usesPhoto(scope: String, photo: String): Boolean

    @Query("DELETE FROM culinary_summary_receipt WHERE scope = :scope AND day = :day AND store = :store AND product = :product AND slot = :slot")
    suspend fun deleteSummaryReceipt(scope: String, day: String, store: String, product: String, slot: String)

    @Query("DELETE FROM culinary_summary_receipt WHERE scope = :scope")
    suspend fun clearSummaryReceipts(scope: String)

    /**
     * This compares text. With zero-padded yyyy-MM-dd days, as culinaryDay produces, text order is
     * date order: 2024-09-30 sorts before 2024-10-01.
     */
    @Query("DELETE FROM culinary_summary_receipt WHERE scope = :scope AND day < :oldest")
    suspend fun pruneSummaryReceipts(scope: String, oldest: String)

    /**
     * Removes every draft of the operation for that day and store, across all products and slots.
     */
    @Query("DELETE FROM culinary_draft WHERE scope = :scope AND day = :day AND store = :store AND operation = :operation")
    suspend fun discard(scope: String, day: String, store: String, operation: String)

    @Query("DELETE FROM culinary_posting_check WHERE scope = :scope AND day = :day AND store = :store AND operation = :operation")
    suspend fun discardPosting(scope: String, day: String, store: String, operation: String)
}
