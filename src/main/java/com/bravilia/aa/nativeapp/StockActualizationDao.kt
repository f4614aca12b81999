/*
 * Declares storage for stock actualization, where every query and clear is keyed by a scope
 * string. It covers states, access settings, rank rates, active check pairs, per-store counts and
 * the item list.
 */
package com.bravilia.aa.nativeapp

interface StockActualizationDao {
    suspend fun statesForArticles(
        scope: String,
        store: String?,
        articles: List<String>,
    ): List<StockActualizationState>

    /**
     * `insert` is the only non-suspending member. The annotation keeps the List parameter free of
     * JVM wildcards.
     */
    @JvmSuppressWildcards
    fun insert(states: List<StockActualizationState>)

    suspend fun hasStates(scope: String): Boolean

    suspend fun clearStates(scope: String)

    suspend fun statesForProduct(scope: String, article: String, store: String?): List<StockActualizationState>

    suspend fun access(scope: String): StockActualizationAccess?

    suspend fun saveAccess(access: StockActualizationAccess)

    suspend fun clearAccess(scope: String)

    suspend fun rankRatesForArticles(scope: String, store: String?, articles: List<String>): List<CatalogRankRate>

    suspend fun activeCheckPairs(scope: String, store: String?): List<NoSalesPositionId>

    suspend fun activeCheckPairs(
        scope: String,
        stores: List<String>,
        products: List<String>,
    ): List<NoSalesPositionId>

    suspend fun counts(scope: String): List<StockActualizationCount>

    /**
     * The three visibility flags match the fields of the same name in `StockActualizationAccess`.
     */
    suspend fun items(
        scope: String,
        catalogScope: String,
        store: String,
        assigned: String?,
        priceVisible: Boolean,
        receiptVisible: Boolean,
        ssrVisible: Boolean,
    ): List<StockActualizationItem>

    suspend fun restrictTo(scope: String, store: String)
}
