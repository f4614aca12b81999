package com.bravilia.aa.nativeapp

import androidx.room.withTransaction

class StockActualizationRepository(
    private val database: SessionDatabase,
    private val endpoint: String,
    private val dao: StockActualizationDao = database.stockActualizationDao(),
) {
    /**
     * Null means absence data is hidden or not loaded yet; an empty set means only the own store
     * may be shown but the profile has none.
     */
    suspend fun activeCheckStores(session: Session, article: String): Set<String>? =
        database.withTransaction {
            val scope = culinaryScope(endpoint, session)
            val access = dao.access(scope) ?: return@withTransaction null
            if (!visibleCatalogFields(access).contains(CatalogStoreField.Absence)) return@withTransaction null
            if (!dao.hasStates(scope)) return@withTransaction null
            val ownStore = session.profile.storeCode
            if (!access.allowsOtherStores && ownStore == null) return@withTransaction emptySet()
            // A null store lets the query cover every store when other stores are allowed.
            dao.statesForProduct(scope, article, ownStore.takeUnless { access.allowsOtherStores })
                .filter { !it.absence.isNullOrBlank() }
                .mapTo(mutableSetOf()) { it.store }
        }
    suspend fun activeCheckPairs(session: Session): Set<NoSalesPositionId>? =
        database.withTransaction {
            val scope = culinaryScope(endpoint, session)
            val access = dao.access(scope) ?: return@withTransaction null
            if (!visibleCatalogFields(access).contains(CatalogStoreField.Absence)) return@withTransaction null
            if (!dao.hasStates(scope)) return@withTransaction null
            val ownStore = session.profile.storeCode
            if (!access.allowsOtherStores && ownStore == null) return@withTransaction emptySet()
            dao.activeCheckPairs(scope, ownStore.takeUnless { access.allowsOtherStores }).toSet()
        }
    suspend fun reportNetworkSsr(
        session: Session,
        articles: Set<String>,
    ): Map<String, Double> {
        if (articles.isEmpty() || !session.profile.canViewOtherStoresNoSales) return emptyMap()
        val scope = culinaryScope(endpoint, session)
        val access = dao.access(scope) ?: return emptyMap()
        if (!access.allowsOtherStores || !access.ssrVisible) return emptyMap()
        // At most 100 articles go to each query, so 250 articles take 3 queries. Only finite
        // positive values are averaged: 2.0 and 4.0 give 3.0, and an article with none gets no
        // entry.
        return articles
            .chunked(100)
            .flatMap { dao.statesForArticles(scope, null, it) }
            .filter { row -> row.ssr?.let { ssr -> ssr.isFinite() && ssr > 0.0 } == true }
            .groupBy { row -> row.productId }
            .mapValues { rows -> rows.value.mapNotNull { it.ssr }.average() }
    }
}
