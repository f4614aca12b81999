/*
 * Room queries over no_sales_entries, each limited to one identity_scope. Reads come in date,
 * store, product, generation order or per product newest generation first. Writes are a
 * failing-on-conflict batch insert, a replacing single insert, and deletes of a whole scope or all
 * but one store in it.
 */
package com.bravilia.aa.nativeapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface NoSalesDao {
    @Query("SELECT count(*) > 0 FROM no_sales_entries WHERE identity_scope = :scope")
    suspend fun hasRows(scope: String): Boolean

    @Query("SELECT * FROM no_sales_entries WHERE identity_scope = :scope ORDER BY date_value, store_key, product_key, generation")
    suspend fun rows(scope: String): List<NoSalesEntry>

    @Query("""
        SELECT * FROM no_sales_entries
        WHERE identity_scope = :scope AND status = 'confirmed'
        ORDER BY date_value, store_key, product_key, generation
    """)
    suspend fun confirmed(scope: String): List<NoSalesEntry>

    @Query("""
        SELECT * FROM no_sales_entries
        WHERE identity_scope = :scope AND store_key = :store AND product_key = :product
        ORDER BY generation DESC
    """)
    /**
     * In SQL, store_key = NULL never matches, so a null store returns an empty list.
     */
    suspend fun checksForProduct(scope: String, product: String, store: String?): List<NoSalesEntry>

    /**
     * The correlated subquery keeps, per source_record_id, only rows at that record's highest
     * generation.
     */
    @Query("""
        SELECT e.* FROM no_sales_entries e
        WHERE e.identity_scope = :scope
          AND e.store_key = :store
          AND e.product_key = :product
          AND e.generation = (
              SELECT max(inner_entry.generation)
              FROM no_sales_entries inner_entry
              WHERE inner_entry.identity_scope = :scope
                AND inner_entry.store_key = :store
                AND inner_entry.product_key = :product
                AND inner_entry.source_record_id = e.source_record_id
          )
        ORDER BY e.date_value, e.product_label_ko
    """)
    suspend fun productRecords(scope: String, store: String, product: String): List<NoSalesEntry>

    /**
     * ABORT makes a conflicting row throw, and Room runs the list insert in one transaction, so
     * none of the batch is kept.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insertBatch(rows: List<NoSalesEntry>)

    @Query("DELETE FROM no_sales_entries WHERE identity_scope = :scope AND store_key <> :store")
    suspend fun restrictTo(scope: String, store: String)

    @Query("DELETE FROM no_sales_entries WHERE identity_scope = :scope")
    suspend fun clear(scope: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putRecord(row: NoSalesEntry)
}
