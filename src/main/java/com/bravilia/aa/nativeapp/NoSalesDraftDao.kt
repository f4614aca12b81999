/*
 * Room access to three tables per identity_scope: an edit-access row, drafts looked up by store or
 * record_id, and receipts looked up by operation_id. Writes replace rows with the same key;
 * removing a draft needs both its record id and operation id.
 */
package com.bravilia.aa.nativeapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface NoSalesDraftDao {
    /**
     * Returns null when the scope has no access row yet.
     */
    @Query("SELECT * FROM no_sales_access_state WHERE identity_scope = :scope")
    suspend fun access(scope: String): NoSalesEditAccess?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun writeAccess(access: NoSalesEditAccess)

    @Query("SELECT * FROM no_sales_drafts WHERE identity_scope = :scope AND store_key = :store ORDER BY target_date")
    suspend fun drafts(scope: String, store: String): List<NoSalesDraft>

    /**
     * Room expands the list into the IN clause; an empty list matches no rows.
     */
    @Query("SELECT * FROM no_sales_drafts WHERE identity_scope = :scope AND store_key IN (:stores) ORDER BY operation_id")
    suspend fun draftsForStores(scope: String, stores: List<String>): List<NoSalesDraft>

    @Query("SELECT * FROM no_sales_drafts WHERE identity_scope = :scope AND record_id = :id")
    suspend fun draft(scope: String, id: String): NoSalesDraft?

    @Query("SELECT record_id FROM no_sales_drafts WHERE identity_scope = :scope AND store_key <> :store AND selected = 1")
    suspend fun checkedDraftIdsOutsideStore(scope: String, store: String): List<String>

    /**
     * DISTINCT lists each store with at least one draft once, sorted by key.
     */
    @Query("SELECT DISTINCT store_key FROM no_sales_drafts WHERE identity_scope = :scope ORDER BY store_key")
    suspend fun pendingStores(scope: String): List<String>

    @Query("SELECT * FROM no_sales_drafts WHERE identity_scope = :scope AND origin = 'flutter' ORDER BY store_key, target_date")
    suspend fun flutterDrafts(scope: String): List<NoSalesDraft>

    @Query("SELECT count(*) > 0 FROM no_sales_flutter_receipts WHERE identity_scope = :scope AND operation_id = :operation")
    suspend fun hasFlutterReceipt(scope: String, operation: String): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun write(draft: NoSalesDraft)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun recordFlutterReceipt(receipt: NoSalesFlutterReceipt)

    /**
     * Deletes only while the draft still carries this operation id, so a draft rewritten under
     * another operation is left in place.
     */
    @Query("DELETE FROM no_sales_drafts WHERE identity_scope = :scope AND record_id = :id AND operation_id = :operation")
    suspend fun remove(scope: String, id: String, operation: String)

    @Query("DELETE FROM no_sales_flutter_receipts WHERE identity_scope = :scope AND operation_id = :operation")
    suspend fun removeFlutterReceipt(scope: String, operation: String)
}
