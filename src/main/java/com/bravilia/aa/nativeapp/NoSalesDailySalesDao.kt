/*
 * Room DAO over no-sales daily sale rows and their per-store snapshots, with every query narrowed
 * to one scope. The reads return raw rows within an inclusive day range, totals summed per store
 * and product, or distinct scope and store pairs. The deletes clear one store or a whole scope,
 * and the inserts replace rows whose keys conflict. Day bounds are compared as text, so they
 * depend on fixed-width yyyy-MM-dd strings such as those built by reportSaleDays.
 */
package com.bravilia.aa.nativeapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface NoSalesDailySalesDao {
    /**
     * Snapshots use the same scope and store column names as the sales rows.
     */
    @Query("SELECT * FROM no_sales_daily_snapshot WHERE scope = :scope AND store = :store LIMIT 1")
    suspend fun snapshot(scope: String, store: String): NoSalesDailySnapshot?

    @Query("SELECT * FROM no_sales_daily_sale WHERE scope = :scope AND store = :store AND day >= :start AND day <= :end")
    suspend fun read(scope: String, store: String, start: String, end: String): List<NoSalesDailySale>

    /**
     * Unlike read, this matches the listed products in every store of the scope, and an empty
     * products list matches no rows.
     */
    @Query("SELECT * FROM no_sales_daily_sale WHERE scope = :scope AND productId IN (:products) AND day >= :start AND day <= :end")
    suspend fun readProducts(
        scope: String,
        products: List<String>,
        start: String,
        end: String
    ): List<NoSalesDailySale>

    /**
     * One row per store and product: quantity is the sum from start onward with no upper bound,
     * and day is the latest day seen. scope is fixed by the WHERE clause, so it needs no
     * grouping.
     */
    @Query("""
        SELECT scope, store, MAX(day) AS day, productId, SUM(quantity) AS quantity
        FROM no_sales_daily_sale
        WHERE scope = :scope
            AND store IN (:stores)
            AND productId IN (:products)
            AND day >= :start
        GROUP BY store, productId
    """)
    /**
     * For example, rows of 2.0 and 3.5 for one store and product on two days on or after start
     * give a single row with quantity 5.5 and the later of the two days.
     */
    suspend fun readArchiveProducts(
        scope: String,
        stores: List<String>,
        products: List<String>,
        start: String
    ): List<NoSalesDailySale>

    @Query("""
        SELECT * FROM no_sales_daily_sale
        WHERE scope = :scope
            AND store IN (:stores)
            AND productId = :product
            AND day >= :start
            AND day <= :end
    """)
    /**
     * Uses the same filter as reportSales, narrowed to one product, and returns each matching day
     * as its own unsummed row.
     */
    suspend fun readProduct(
        scope: String,
        stores: List<String>,
        product: String,
        start: String,
        end: String
    ): List<NoSalesDailySale>

    @Query("""
        SELECT * FROM no_sales_daily_sale
        WHERE scope = :scope
            AND store IN (:stores)
            AND productId IN (:products)
            AND day >= :start
            AND day <= :end
    """)
    /**
     * Returns one row per store, day and product in the range; nothing is summed, unlike
     * readArchiveProducts.
     */
    suspend fun reportSales(
        scope: String,
        stores: List<String>,
        products: List<String>,
        start: String,
        end: String
    ): List<NoSalesDailySale>

    @Query("""
        SELECT * FROM no_sales_daily_sale
        WHERE scope = :scope
            AND store IN (:store, :reportStore)
            AND day >= :start
            AND day <= :end
        ORDER BY store, day, productId
    """)
    /**
     * Reads two stores in one query; the ordering keeps each store's rows together, by day and
     * then product, and passing the same value for both stores reads just that store.
     */
    suspend fun readReportProducts(
        scope: String,
        store: String,
        reportStore: String,
        start: String,
        end: String
    ): List<NoSalesDailySale>

    @Query("""
        SELECT DISTINCT scope, store FROM no_sales_daily_sale
        WHERE scope = :catalogScope
            AND store = :reportStore
        UNION
        SELECT DISTINCT scope, store FROM no_sales_daily_sale
        WHERE scope = :scope
            AND store IN (:stores)
        ORDER BY scope, store
    """)
    /**
     * UNION drops duplicate pairs, so the reportStore pair appears once even when scope equals
     * catalogScope and stores contains reportStore; ORDER BY sorts the combined result.
     */
    suspend fun reportStorePairs(
        scope: String,
        catalogScope: String,
        reportStore: String,
        stores: List<String>
    ): List<NoSalesPositionId>

    @Query("""
        SELECT DISTINCT scope, store FROM no_sales_daily_sale
        WHERE scope = :catalogScope
            AND store IN (:stores)
            AND productId IN (:products)
        ORDER BY scope, store
    """)
    /**
     * Searches only the catalog scope, and a store is listed if it has a row for any listed
     * product on any day.
     */
    suspend fun reportStorePairsForProducts(
        catalogScope: String,
        stores: List<String>,
        products: List<String>
    ): List<NoSalesPositionId>

    /**
     * Stores from the list that have no row in the scope are left out of the result.
     */
    @Query("SELECT DISTINCT store FROM no_sales_daily_sale WHERE scope = :scope AND store IN (:stores)")
    suspend fun archiveStoresWithSales(scope: String, stores: List<String>): List<String>

    /**
     * EXISTS returns true at the first row from any given store, and false for an empty store
     * list.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM no_sales_daily_sale WHERE scope = :scope AND store IN (:stores) LIMIT 1)")
    suspend fun hasSalesSource(scope: String, stores: List<String>): Boolean

    /**
     * Deletes every day and product of one store but leaves snapshots untouched, since they live
     * in their own table.
     */
    @Query("DELETE FROM no_sales_daily_sale WHERE scope = :scope AND store = :store")
    suspend fun clearStore(scope: String, store: String)

    @Query("DELETE FROM no_sales_daily_sale WHERE scope = :scope")
    suspend fun clearAllSales(scope: String)

    @Query("DELETE FROM no_sales_daily_snapshot WHERE scope = :scope")
    suspend fun clearAllSnapshots(scope: String)

    /**
     * A snapshot with a conflicting key is overwritten rather than rejected.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun writeSnapshot(snapshot: NoSalesDailySnapshot)

    /**
     * Not suspend, so it blocks the calling thread, and Room rejects it on the main thread unless
     * the database allows that; rows sharing scope, store, day and productId are replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun writeBatch(rows: List<NoSalesDailySale>)
}
