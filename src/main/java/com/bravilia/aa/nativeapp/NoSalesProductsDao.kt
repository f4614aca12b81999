/*
 * Defines suspend storage for No Sales products keyed by scope and store, plus one index record
 * per scope and store. hideMetrics takes only a scope, so it applies across every store in that
 * scope.
 */
package com.bravilia.aa.nativeapp

interface NoSalesProductsDao {
    suspend fun insertProducts(products: List<NoSalesProduct>)

    suspend fun clearProducts(scope: String, store: String)

    suspend fun products(scope: String, store: String): List<NoSalesProduct>

    suspend fun product(scope: String, store: String, product: String): NoSalesProduct?

    suspend fun hideMetrics(
        scope: String,
        salePrice: Boolean,
        ssr: Boolean,
        status: Boolean,
        receiptDate: Boolean,
        receiptQuantity: Boolean,
    )

    /**
     * Stores the index record that index reads back for its scope and store.
     */
    suspend fun writeIndex(index: NoSalesProductIndex)

    suspend fun index(scope: String, store: String): NoSalesProductIndex?

    suspend fun clearIndex(scope: String, store: String)
}
