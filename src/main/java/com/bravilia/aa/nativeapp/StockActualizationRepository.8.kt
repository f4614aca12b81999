package com.bravilia.aa.nativeapp

import androidx.room.withTransaction

class StockActualizationRepository(
    private val database: SessionDatabase,
    private val stores: StoreSnapshotRepository,
    private val endpoint: String,
    private val dao: StockActualizationDao
) {

    suspend fun cachedNoSalesProducts(
        session: Session,
        store: String,
        articles: List<String>
    ): Map<String, NoSalesProduct>? {
        // Access, visible fields and states are read in one transaction.
        return database.withTransaction {
            val catalogScope = culinaryScope(endpoint, session)
            val access = dao.access(catalogScope) ?: return@withTransaction null
            // Other stores need both the access flag and the profile permission; the profile's own
            // store is always allowed.
            if ((!access.allowsOtherStores || !session.profile.canViewOtherStoresNoSales) &&
                session.profile.storeCode != store
            ) return@withTransaction null
            val fields = visibleCatalogFields(access)
            if (CatalogStoreField.Absence !in fields) return@withTransaction null
            // Returning null here keeps "nothing cached" apart from "cached but no matches", which
            // yields an empty map.
            if (!dao.hasStates(catalogScope)) return@withTransaction null
            // Duplicates are dropped and each query binds at most 100 articles.
            val rows = articles.distinct().chunked(100).flatMap { chunk ->
                dao.statesForArticles(catalogScope, store, chunk)
            }.filter { !it.absence.isNullOrBlank() }
            val ownerScope = noSalesScope(session, endpoint)
            rows.associate { state ->
                // The receipt quantity is only shown together with a visible receipt date.
                val receiptDate = state.receiptDate.takeIf { CatalogStoreField.ReceiptDate in fields }
                state.productId to NoSalesProduct(
                    ownerScope, store, state.productId, state.stock,
                    state.price.takeIf { CatalogStoreField.Price in fields },
                    state.ssr.takeIf { CatalogStoreField.Ssr in fields },
                    state.status.takeIf { CatalogStoreField.Status in fields },
                    receiptDate,
                    state.receiptQuantity.takeIf { receiptDate != null && CatalogStoreField.ReceiptQuantity in fields }
                )
            }
        }
    }

    suspend fun cachedNoSalesProductIds(
        session: Session,
        stores: Set<String>,
        articles: List<String>
    ): Map<String, Set<String>> {
        return database.withTransaction {
            val catalogScope = culinaryScope(endpoint, session)
            val access = dao.access(catalogScope) ?: return@withTransaction emptyMap()
            if (CatalogStoreField.Absence !in visibleCatalogFields(access)) return@withTransaction emptyMap()
            if (!dao.hasStates(catalogScope)) return@withTransaction emptyMap()
            val storeList = if (access.allowsOtherStores && session.profile.canViewOtherStoresNoSales) stores
                else stores.filter { it == session.profile.storeCode }
            if (storeList.isEmpty()) return@withTransaction emptyMap()
            val articleChunks = articles.distinct().chunked(100)
            // Every store chunk is queried against every article chunk, e.g. 250 stores and 150
            // articles give 3 × 2 = 6 queries.
            val rows = storeList.chunked(100).flatMap { storeChunk ->
                articleChunks.flatMap { articleChunk -> dao.activeCheckPairs(catalogScope, storeChunk, articleChunk) }
            }.groupBy({ it.store }, { it.product })
            // Every permitted store gets an entry, with an empty set when it has no rows.
            storeList.associateWith { rows[it].orEmpty().toSet() }
        }
    }
}
