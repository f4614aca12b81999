package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class StockActualizationRepository(
    private val database: SessionDatabase,
    private val api: AuthApi,
    private val stores: StoreSnapshotRepository,
    private val endpoint: String,
    private val dao: StockActualizationDao = database.stockActualizationDao(),
) {
    suspend fun catalogProductDetails(session: Session, article: String): CatalogStoreDetails? {
        val scope = culinaryScope(endpoint, session)
        // One transaction keeps access and states consistent with each other.
        return database.withTransaction {
            val access = dao.access(scope) ?: return@withTransaction null
            val store = session.profile.storeCode
            // Without other-store access and without an own store there is nothing the user may
            // see.
            if (!access.allowsOtherStores && store == null) return@withTransaction null
            // Without access to other stores only the user's own store is read.
            val states = dao.statesForProduct(scope, article, store.takeUnless { access.allowsOtherStores })
            val storeTitles = stores.directory(session).associate { it.code to it.title }
            CatalogStoreDetails(
                states,
                visibleCatalogFields(access),
                storeTitles,
                access.allowsOtherStores,
                access.dailySalesVisible,
            )
        }
    }

    fun observeCatalogProductDetails(session: Session, article: String): Flow<CatalogStoreDetails?> {
        // Re-reads on any change to either table; equal consecutive results are dropped.
        return database.invalidationTracker
            .createFlow("stock_actualization_access", "stock_actualization_state")
            .map { catalogProductDetails(session, article) }
            .distinctUntilChanged()
    }

    suspend fun catalogNoteSnapshot(session: Session, article: String, refreshIfMissing: Boolean = false): String? {
        val scope = culinaryScope(endpoint, session)
        // Refresh runs only when asked and when no states are cached for the scope; only
        // AccessDenied aborts, other results fall through to the local read.
        if (refreshIfMissing && !dao.hasStates(scope) && refresh(session, true) == CatalogSyncResult.AccessDenied) {
            throw AuthException(AuthFailure.AccessDenied)
        }
        // Visibility here comes from the api, not from the cached access row.
        val allStores = api.canViewOtherStores(session)
        // A null store means every store is visible.
        val store = if (allStores) null else session.profile.storeCode ?: return null
        val fields = api.visibleCatalogMetrics(session)
        return database.withTransaction { readNoteSnapshot(session, scope, article, store, fields) }
    }
}
