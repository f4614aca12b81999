/*
 * Keeps a per-session-scope, per-store copy of the no-sales product report in a Room database,
 * with an index row that marks a stored report as usable. read returns null whenever that index
 * row is absent, even if product rows exist. refresh runs one call at a time under a mutex and
 * checks store access first. It then fetches report rows and fills missing sale prices from the
 * catalog. Last, it replaces products and index together in one transaction.
 */
package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import java.io.IOException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NoSalesProductsRepository(
    private val database: SessionDatabase,
    private val endpoint: String,
    private val api: AuthApi,
    private val catalog: ProductCatalog
) {
    private val dao = database.noSalesProducts()
    /**
     * Serializes refresh so two calls on this repository cannot interleave their clear and insert
     * steps.
     */
    private val refreshLock = Mutex()

    suspend fun hasIndex(session: Session, store: String): Boolean {
        val scope = session.noSalesScope(endpoint)
        return dao.index(scope, store) != null
    }

    suspend fun read(session: Session, store: String): Map<String, NoSalesProduct>? {
        val scope = session.noSalesScope(endpoint)
        return database.withTransaction {
            // Checking the index and reading products in one transaction keeps a refresh that
            // commits between the two from being seen half done.
            dao.index(scope, store) ?: return@withTransaction null
            dao.products(scope, store).associateBy { it.productId }
        }
    }

    suspend fun refresh(session: Session, store: String, visibleFields: Set<String>): CatalogSyncResult {
        refreshLock.withLock {
            val profile = session.profile
            if (!profile.canViewOtherStoresNoSales &&
                profile.storeCode != store
            ) {
                return CatalogSyncResult.AccessDenied
            }
            val scope = session.noSalesScope(endpoint)
            try {
                // hideMetrics runs before any network call, so it takes effect even when the fetch
                // later fails.
                if (!visibleFields.containsAll(reportMetricFields)) {
                    dao.hideMetrics(
                        scope,
                        "sale_price" in visibleFields,
                        "ssr" in visibleFields,
                        "status" in visibleFields,
                        "last_receipt_date" in visibleFields,
                        "last_receipt_quantity" in visibleFields
                    )
                }
                val priceVisible = "sale_price" in visibleFields
                if (!priceVisible) catalog.hideBasePrices(session)
                val generation = api.catalogGeneration(session)
                if (generation.importing) return CatalogSyncResult.Importing
                val rows = api.noSalesProducts(session, store, scope, visibleFields)
                // Without rows the index is only kept when the organization reports store states.
                val hasOrganizationStates = try {
                    // hasRows short-circuits, so storeStateCount is only queried for an empty
                    // report; an AuthException here returns Unavailable, never reaching the
                    // AccessDenied handling below.
                    rows.hasRows || api.storeStateCount(session) > 0L
                } catch (_: AuthException) {
                    return CatalogSyncResult.Unavailable
                }
                // Only rows sent without a salePrice need a catalog lookup; three rows with one
                // null price yield one id.
                val priceIds = rows.reportProducts
                    .filter { it.salePrice == null }
                    .map { it.productId }
                val prices = if (priceVisible && priceIds.isNotEmpty()) {
                    catalog.refresh(session, false, true)
                    catalog.basePrices(session, priceIds)
                } else {
                    emptyMap()
                }
                val after = api.catalogGeneration(session)
                // A changed file date means rows and prices may come from different catalog
                // generations, so nothing is written.
                if (after.importing || generation.fileDate != after.fileDate) {
                    return CatalogSyncResult.Importing
                }
                database.withTransaction {
                    dao.clearProducts(scope, store)
                    dao.insertProducts(
                        rows.reportProducts.map { product ->
                            product.copy(salePrice = product.salePrice ?: prices[product.productId])
                        }
                    )
                    // The index is stamped with the later generation's file date, the one the
                    // prices were checked against.
                    if (hasOrganizationStates) {
                        dao.writeIndex(
                            NoSalesProductIndex(
                                scope,
                                store,
                                after.fileDate
                            )
                        )
                    } else {
                        dao.clearIndex(scope, store)
                    }
                }
                return CatalogSyncResult.Updated
            } catch (error: AuthException) {
                // Only an access-denied failure wipes the stored products and index; other auth
                // failures leave the existing copy in place.
                if (error.reason != AuthFailure.AccessDenied) return CatalogSyncResult.Unavailable
                database.withTransaction {
                    dao.clearProducts(scope, store)
                    dao.clearIndex(scope, store)
                }
                return CatalogSyncResult.AccessDenied
            } catch (_: IOException) {
                return CatalogSyncResult.Unavailable
            }
        }
    }
}
