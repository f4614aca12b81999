package com.bravilia.aa.nativeapp

import androidx.room.withTransaction

internal class StockActualizationRepository(
    private val database: SessionDatabase,
    private val stores: StoreSnapshotRepository,
    private val catalog: ProductCatalog,
    private val endpoint: String,
) {
    private val dao: StockActualizationDao = database.stockActualizationDao()

    suspend fun read(session: Session, selected: String?, assignedTitle: String?): StockActualizationView? {
        val scopeKey = culinaryScope(endpoint, session)
        val profileStore = session.profile.storeCode
        // One transaction, so access, counts and items all reflect the same database state.
        return database.withTransaction {
            // A missing access row yields no view at all, not an empty one.
            val access = dao.access(scopeKey) ?: return@withTransaction null
            val counts = dao.counts(scopeKey).associate { it.store to it.total }
            val allAvailableStores = stores.directory(session)
            val availableStores = (if (access.allowsOtherStores || profileStore == null) {
                allAvailableStores
            } else {
                // A profile store absent from the directory is still listed, named by
                // assignedTitle or else its code.
                val fallback = allAvailableStores.firstOrNull { it.code == profileStore }
                    ?: StoreSnapshot(
                        endpoint = endpoint,
                        organization = session.profile.organization,
                        actorId = session.profile.id,
                        code = profileStore,
                        title = assignedTitle ?: profileStore,
                    )
                listOf(fallback)
            }).mapNotNull { store ->
                val total = counts[store.code] ?: 0
                // Empty stores are dropped only when other stores are allowed; a restricted
                // profile keeps its one store even at zero.
                if (total > 0 || !access.allowsOtherStores) StockActualizationStore(store, total) else null
            }.sortedWith(
                // The profile's own store first, then the stores with the most entries.
                compareBy<StockActualizationStore> { it.store.code != profileStore }
                    .thenByDescending { it.totalEntities }
                    .thenBy { it.store.code }
            )
            val effectiveStore = if (access.allowsOtherStores) {
                // A selection outside the available list becomes null, leaving items empty.
                selected.takeIf { store -> availableStores.any { it.store.code == store } }
            } else {
                // Restricted access ignores selected; a null profile store gives empty items.
                profileStore
            }
            val items = effectiveStore?.let {
                dao.items(
                    culinaryOrg = scopeKey,
                    stockScopeKey = catalog.stockScope(session, it.takeUnless { access.allowsOtherStores }),
                    storeCode = it,
                    profileStoreCode = profileStore,
                    allowPrice = access.priceVisible,
                    allowRecipe = access.receiptVisible,
                    allowSsr = access.ssrVisible,
                )
            } ?: emptyList()
            StockActualizationView(access.allowsOtherStores, availableStores, items)
        }
    }
}
