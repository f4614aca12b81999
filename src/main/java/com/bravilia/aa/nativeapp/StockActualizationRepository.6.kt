package com.bravilia.aa.nativeapp

import androidx.room.withTransaction

class StockActualizationRepository(
    private val database: SessionDatabase,
    private val stores: StoreSnapshotRepository,
    private val catalog: ProductCatalog,
    private val endpoint: String,
    private val dao: StockActualizationDao = database.stockActualizationDao()
) {
    suspend fun catalogSearchCards(
        session: Session,
        store: String?,
        products: List<CatalogProduct>,
        reportStores: Collection<String>,
        rankWithinProducts: Boolean
    ): Map<String, CatalogSearchCardData> {
        if (products.isEmpty()) return emptyMap()
        val scope = culinaryScope(endpoint, session)
        // One transaction keeps access, states and ranks read from the same snapshot.
        return database.withTransaction {
            val access = dao.access(scope) ?: return@withTransaction emptyMap()
            // Users not allowed to see other stores are pinned to their own store.
            val effectiveStore = if (access.allowsOtherStores) null else session.profile.storeCode
            // A user pinned to a store but with no store code gets no cards.
            if (!access.allowsOtherStores && effectiveStore == null) {
                return@withTransaction emptyMap()
            }
            // Asking for a store other than the pinned one yields nothing rather than another
            // store's data.
            if (effectiveStore != null && store != null && store != effectiveStore) {
                return@withTransaction emptyMap()
            }
            val visibleFields = visibleCatalogFields(access).toSet()
            val priceDirectory = if (store != null && access.priceVisible) {
                stores.directory(session)
                    .filter { effectiveStore == null || it.code == effectiveStore }
                    .associate { it.code to it.title }
            } else {
                emptyMap()
            }
            val subgroupProducts = products.filter { !it.subgroup2.isNullOrEmpty() }
            // Ranks come only when the Ssr field is visible: either among the given products, or
            // across their active subgroups.
            val productRanks = if (CatalogStoreField.Ssr !in visibleFields) {
                emptyList()
            } else if (rankWithinProducts) {
                subgroupProducts
            } else {
                catalog.activeSubgroups(
                    session,
                    subgroupProducts.mapNotNull { it.subgroup2 }.distinct()
                )
            }
            // The LinkedHashSet drops duplicate ids in order; chunking caps each query at 100 ids.
            val productIds = products.mapTo(LinkedHashSet()) { it.id }
            val states = productIds
                .chunked(100)
                .flatMap { batch ->
                    dao.statesForArticles(scope, effectiveStore, batch)
                }
                .groupBy { it.productId }
            val ranks = if (productRanks.isEmpty()) {
                emptyMap()
            } else {
                val rankFacts = productRanks.map { it.id }
                    .chunked(100)
                    .flatMap { ids -> dao.rankRatesForArticles(scope, effectiveStore, ids) }
                    .groupBy { it.productId }
                // When pinned to a store, products with no rank facts there are left out of
                // ranking.
                val rankProducts = productRanks.filter {
                    effectiveStore == null || rankFacts.containsKey(it.id)
                }
                catalogRanks(
                    rankProducts,
                    rankFacts,
                    productIds,
                    setOf(null, session.profile.storeCode, store) +
                        reportStores.filter { effectiveStore == null || it == effectiveStore }
                )
            }
            products.associate { product ->
                val productStates = states[product.id].orEmpty()
                product.id to CatalogSearchCardData(
                    productStates,
                    visibleFields,
                    ranks[product.id].orEmpty(),
                    store?.takeIf(priceDirectory::containsKey)
                        ?.let { CatalogPriceComparison.fromStates(it, priceDirectory, productStates) },
                    access.dailySalesVisible
                )
            }
        }
    }

}
