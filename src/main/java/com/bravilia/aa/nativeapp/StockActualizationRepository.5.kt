package com.bravilia.aa.nativeapp

import androidx.room.withTransaction

class StockActualizationRepository(
    private val database: SessionDatabase,
    private val endpoint: String,
    private val dao: StockActualizationDao
) {
    suspend fun salesDynamicsQuotes(
        session: Session,
        positions: Set<SalesDynamicsPosition>
    ): Map<SalesDynamicsPosition, SalesDynamicsQuote> {
        if (!session.profile.canViewSalesDynamics || positions.isEmpty()) {
            return emptyMap()
        }

        val scope = culinaryScope(endpoint, session)
        // Access and product states are read in one transaction so both come from the same
        // snapshot.
        return database.withTransaction {
            val access = dao.access(scope) ?: return@withTransaction emptyMap()
            val storeCode = if (access.allowsOtherStores) null else session.profile.storeCode
            // A null store code would query every store, so a profile restricted to its own store
            // but lacking one gets nothing.
            if (!access.allowsOtherStores && storeCode == null) {
                return@withTransaction emptyMap()
            }

            val visibleFields = visibleCatalogFields(access)
            val productIds = positions.map { it.product }.distinct()
            buildMap {
                // Product states are queried in chunks of 100 products.
                productIds.chunked(100).forEach { productChunk ->
                    dao.statesForArticles(scope, storeCode, productChunk).forEach { state ->
                        val key = SalesDynamicsPosition(state.store, state.productId)
                        // States arrive for every store of each product, so only requested
                        // store-product pairs are kept.
                        if (key in positions) {
                            // Hidden fields become null, while visible missing stock reads as 0.0.
                            put(
                                key,
                                SalesDynamicsQuote(
                                    price = state.price.takeIf { visibleFields.contains(CatalogStoreField.Price) },
                                    receiptPrice = state.receiptPrice.takeIf { visibleFields.contains(CatalogStoreField.ReceiptPrice) },
                                    stock = (state.stock ?: 0.0).takeIf { visibleFields.contains(CatalogStoreField.Stock) }
                                )
                            )
                        }
                    }
                }
            }
        }
    }

}
