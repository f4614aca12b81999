/*
 * Room data access for the cached product catalog and its per-store stamp, with every query
 * filtered by the store_id scope. Stamps are read and replaced whole. Products are bulk-inserted
 * with replace, then reset, looked up, listed and counted. Raw queries let callers build search,
 * count and facet SQL at runtime. Fixed queries serve subgroup listings, base-price projections
 * and cluster assignment.
 */
package com.bravilia.aa.nativeapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery

@Dao
interface ProductCatalogDao {
    /**
     * Returns null when the scope has no stamp.
     */
    @Query("SELECT * FROM catalog_stamp WHERE store_id = :scope")
    suspend fun stamp(scope: String): CatalogStamp?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun writeStamp(stamp: CatalogStamp)

    /**
     * Unlike the other methods this is blocking, not suspend. Rows whose key already exists are
     * replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertBatch(products: List<CatalogProduct>)

    @Query("DELETE FROM catalog_products WHERE store_id = :scope")
    suspend fun clearProducts(scope: String)

    @Query("DELETE FROM catalog_stamp WHERE store_id = :scope")
    suspend fun clearStamp(scope: String)

    /**
     * Resets to the text '0', not NULL, and leaves NULL rows alone. clearBaseMinimums below writes
     * a numeric 0 instead.
     */
    @Query("UPDATE catalog_products SET base_price = '0' WHERE store_id = :scope AND base_price IS NOT NULL")
    suspend fun clearBasePrices(scope: String)

    @Query("UPDATE catalog_products SET base_quantity = '0' WHERE store_id = :scope AND base_quantity IS NOT NULL")
    suspend fun clearBaseQuantities(scope: String)

    @Query("UPDATE catalog_products SET base_minimum = 0 WHERE store_id = :scope AND base_minimum IS NOT NULL")
    suspend fun clearBaseMinimums(scope: String)

    /**
     * Only products with cloud_enabled = 1 are returned. A disabled id, or an id from another
     * scope, gives null.
     */
    @Query("SELECT * FROM catalog_products WHERE id = :id AND store_id = :scope AND cloud_enabled = 1")
    suspend fun activeProduct(scope: String, id: String): CatalogProduct?

    @Query("SELECT * FROM catalog_products WHERE store_id = :scope AND id IN (:ids) AND cloud_enabled = 1")
    suspend fun activeProducts(scope: String, ids: List<String>): List<CatalogProduct>

    /**
     * Unlike activeProducts, this does not filter on cloud_enabled.
     */
    @Query("SELECT * FROM catalog_products WHERE store_id = :scope AND subgroup = :name ORDER BY name COLLATE NOCASE LIMIT 2001")
    suspend fun subgroup(scope: String, name: String): List<CatalogProduct>

    /**
     * Lists best sellers first, treating a null sold_count as 0, and breaks ties by
     * case-insensitive name.
     */
    @Query(
        "SELECT * FROM catalog_products WHERE store_id = :scope AND subgroup IN (:names) " +
            "ORDER BY COALESCE(sold_count, 0) DESC, name COLLATE NOCASE LIMIT 2001",
    )
    suspend fun subgroups(scope: String, names: List<String>): List<CatalogProduct>

    /**
     * The raw query must select catalog_products columns that map onto CatalogProduct. count
     * expects one integer column, and facet expects one text column.
     */
    @RawQuery
    suspend fun search(query: SupportSQLiteQuery): List<CatalogProduct>

    @RawQuery
    suspend fun count(query: SupportSQLiteQuery): Int

    @RawQuery
    suspend fun facet(query: SupportSQLiteQuery): List<String>

    /**
     * The aliases must match CatalogBasePrice property names. onHand prefers cloud_quantity and
     * falls back to on_hand when that is NULL.
     */
    @Query("SELECT id, name, subgroup, selling_price AS sellingPrice, base_price AS basePrice, base_quantity AS baseQuantity, base_minimum AS baseMinimum, reorder_level AS reorderLevel, COALESCE(cloud_quantity, on_hand) AS onHand, barcode FROM catalog_products WHERE store_id = :scope AND id IN (:ids)")
    suspend fun basePrices(scope: String, ids: List<String>): List<CatalogBasePrice>

    @Query("SELECT COUNT(*) FROM catalog_products WHERE store_id = :scope AND id IN (:ids) AND (cluster IS NULL OR cluster = '')")
    suspend fun unassignedClusterCount(scope: String, ids: List<String>): Int

    /**
     * Uses the same NULL-or-empty rule as unassignedClusterCount. For a scope with no rows, total
     * is 0 but SUM yields NULL.
     */
    @Query("SELECT COUNT(*) AS total, SUM(CASE WHEN cluster IS NULL OR cluster = '' THEN 1 ELSE 0 END) AS unassigned FROM catalog_products WHERE store_id = :scope")
    suspend fun clusterCounts(scope: String): CatalogClusterCounts

    /**
     * Changes nothing when no row matches both the scope and the id.
     */
    @Query("UPDATE catalog_products SET cluster = :cluster WHERE store_id = :scope AND id = :id")
    suspend fun saveCluster(scope: String, id: String, cluster: String)
}
