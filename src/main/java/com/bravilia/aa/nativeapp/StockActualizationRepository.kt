package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import java.io.File
import kotlinx.coroutines.sync.Mutex

// This file shows part of the class StockActualizationRepository: the catalog, task and
// search-access lookups that read stock data inside a database transaction.
// Members used here, declared in other parts:
//   private suspend fun taskStates(scope: String, store: String, articles: List<String>): Map<String, StockActualizationState>
class StockActualizationRepository(
    private val database: SessionDatabase,
    private val api: AuthApi,
    private val stores: StoreSnapshotRepository,
    private val catalog: ProductCatalog,
    private val endpoint: String,
    private val cache: File
) {
    private val dao = database.stockActualization()
    private val lock = Mutex()

    suspend fun taskCatalog(session: Session, task: AssignedStoreTask): StoreTaskCatalog? {
        // Only the first task store is used; a task without stores yields null.
        val store = task.stores.firstOrNull() ?: return null
        val scope = culinaryScope(endpoint, session)
        return database.withTransaction {
            val access = dao.access(scope)
            // Another store is served only when the access record allows other stores; a missing
            // record limits the caller to their own store.
            if (store != session.profile.storeCode && access?.allowsOtherStores != true) null
            else {
                // A null store scope leaves the catalog lookup unrestricted by store.
                val storeScope = if (access?.allowsOtherStores == true) null else session.profile.storeCode
                val products = catalog.stockProducts(session, storeScope, task.articles)
                val states = taskStates(scope, store, task.articles)
                // Every task article gets an entry even when no product or state exists; price and
                // receipt date stay null unless visible.
                StoreTaskCatalog(store, task.articles.associateWith { article ->
                    StoreTaskArticle(
                        products[article]?.copy(
                            basePrice = if (access?.priceVisible == true) products[article]?.basePrice else null
                        ),
                        states[article]?.stock,
                        if (access?.receiptVisible == true) states[article]?.receiptDate else null
                    )
                })
            }
        }
    }

    suspend fun taskSubgroup(session: Session, store: String, name: String): List<CatalogProduct> {
        val scope = culinaryScope(endpoint, session)
        return database.withTransaction {
            val access = dao.access(scope)
            if (store != session.profile.storeCode && access?.allowsOtherStores != true) emptyList()
            else {
                val products = catalog.stockSubgroup(
                    session,
                    if (access?.allowsOtherStores == true) null else session.profile.storeCode,
                    name
                )
                // States are read only when ssrVisible is set; otherwise every product sorts as
                // having no stock.
                val states = if (access?.ssrVisible != true) emptyMap()
                else taskStates(scope, store, products.map(CatalogProduct::id))
                // Products with a known stock come first, then by name, with id breaking ties so
                // equal names keep a fixed order.
                products.sortedWith(
                    compareByDescending<CatalogProduct> { states[it.id]?.stock != null }
                        .thenBy { it.name }
                        .thenBy { it.id }
                ).map {
                    it.copy(basePrice = if (access?.priceVisible == true) it.basePrice else null)
                }
            }
        }
    }

    suspend fun catalogSearchAccess(session: Session): CatalogSearchAccess {
        val scope = culinaryScope(endpoint, session)
        return database.withTransaction {
            val access = dao.access(scope) ?: return@withTransaction CatalogSearchAccess()
            val code = session.profile.storeCode
            val known = stores.directory(session)
                .filter { access.allowsOtherStores || it.code == code }
            CatalogSearchAccess(
                knownStores = known,
                defaultStore = code.takeUnless {
                    access.allowsOtherStores ||
                        code == session.profile.catalogStore
                },
                fields = visibleCatalogFields(access).toSet(),
                canReadSalesForecast = access.dailySalesVisible
            )
        }
    }
}
