package com.bravilia.aa.nativeapp

import androidx.room.withTransaction

class StockActualizationRepository(
    private val database: SessionDatabase,
    private val catalog: ProductCatalog,
    private val endpoint: String,
    private val dao: StockActualizationDao
) {
    suspend fun catalogAccessStamp(session: Session): StockActualizationAccess? =
        dao.access(culinaryScope(endpoint, session))

    suspend fun catalogSubgroup(
        session: Session,
        group: CatalogSubgroup,
        requestedStore: String?
    ): List<CatalogSubgroupItem> {
        val scope = culinaryScope(endpoint, session)
        return database.withTransaction {
            val access = dao.access(scope)
            val ownStore = session.profile.storeCode
            // Null when the user may not see other stores and has no own store, so there is
            // nothing to query.
            val query = subgroupQuery(session, group, access) ?: return@withTransaction emptyList()
            // A query bound to a store only serves the user's own store.
            if (query.restrictedStore != null && requestedStore != null && requestedStore != ownStore) {
                return@withTransaction emptyList()
            }
            val products = catalog.subgroupProducts(session, query)
                .map { product ->
                    product.copy(basePrice = product.basePrice?.takeIf { access?.priceVisible == true })
                }
            val cards = catalogSearchCards(session, requestedStore, products)
            products.map { product -> CatalogSubgroupItem(product, cards[product.id]) }
        }
    }

    suspend fun catalogSubgroupOptions(
        session: Session,
        group: CatalogSubgroup,
        draft: CatalogFilters,
        facet: CatalogFacet
    ): List<String> = database.withTransaction {
        val scope = culinaryScope(endpoint, session)
        val access = dao.access(scope)
        val query = subgroupQuery(session, group, access) ?: return@withTransaction emptyList()
        // The draft is trimmed to the same visible fields as the group's own filters.
        val draft = draft.visible(access?.visibleCatalogFields().orEmpty().toSet())
        catalog.facet(session, query, draft.facets, facet)
    }

    private fun subgroupQuery(
        session: Session,
        group: CatalogSubgroup,
        access: StockActualizationAccess?
    ): CatalogQuery? {
        val ownStore = session.profile.storeCode
        val otherStoresAllowed = access?.allowsOtherStores == true
        // A missing access row counts as not allowing other stores.
        if (!otherStoresAllowed && ownStore == null) return null
        return CatalogQuery(
            searchQuery = group.query,
            storeFilter = if (otherStoresAllowed) null else ownStore,
            sort = group.sort,
            filters = group.filters.visible(access?.visibleCatalogFields().orEmpty().toSet()),
            excludedSubgroup = group.name,
            topStoreCode = if (group.useNetworkRank) null else ownStore
        )
    }

    private suspend fun taskStates(
        scope: String,
        store: String?,
        articles: List<String>
    ): Map<String, StockActualizationState> =
        articles.chunked(100)
            .flatMap { dao.statesForArticles(scope, store, it) }
            .associateBy { it.productId }

    suspend fun taskReadings(
        session: Session,
        store: String?,
        article: String
    ): List<IlliquidsStoreStock> =
        catalogProductReadings(session, article, store)

    suspend fun catalogProductReadings(
        session: Session,
        article: String,
        requestedStore: String? = session.profile.storeCode
    ): List<IlliquidsStoreStock> {
        val scope = culinaryScope(endpoint, session)
        return database.withTransaction {
            // Unlike the subgroup lookups, a missing access row returns no readings at all.
            val access = dao.access(scope) ?: return@withTransaction emptyList()
            val ownStore = session.profile.storeCode
            if (!access.allowsOtherStores && (ownStore == null || requestedStore != ownStore)) return@withTransaction emptyList()
            // A null store when other stores are allowed returns states for every store.
            dao.statesForProduct(scope, article, ownStore.takeUnless { access.allowsOtherStores })
                .map { state ->
                    IlliquidsStoreStock(
                        article, state.store,
                        state.stock, state.stockDays,
                        state.status.takeIf { access.statusVisible },
                        null
                    )
                }
        }
    }
}
