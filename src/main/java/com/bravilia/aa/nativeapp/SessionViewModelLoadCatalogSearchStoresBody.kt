/*
 * Refreshes or reuses the stock catalog result, turns it into catalog search access facts, and
 * reconciles the current Search screen with them. While catalog scope is being verified, any
 * result other than Current or Updated ends verification with an error message, and nothing else
 * runs. Otherwise the new facts are compared with the screen's: a real access change clears
 * catalog data, while a lone daily-sales revocation only strips sales figures. Products, subgroup,
 * selected product and daily sales are then reloaded as needed. Each screen write re-reads
 * mutableScreen and checks that home still matches, so a screen the user has left is not touched.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException

internal suspend fun SessionViewModel.loadCatalogSearchStoresBody(
    search: SessionScreen.Search,
    session: Session,
    stockResult: CatalogSyncResult?,
    productsUpdated: Boolean,
) {
    var stockUpdated = false
    val accessFacts =
        try {
            // Verification always forces a refresh. Otherwise a supplied stockResult is reused,
            // and an offline home with none counts as Current without refreshing.
            val result =
                if (search.verifyingCatalogScope) {
                    stock.refresh(session, reuseCurrent = false)
                } else {
                    stockResult
                        ?: if (search.home.offline) {
                            CatalogSyncResult.Current
                        } else {
                            stock.refresh(session, reuseCurrent = false)
                        }
                }
            // For example, Importing shows catalog_importing, AccessDenied shows access_denied,
            // and any other failing result shows catalog_sync_failed.
            if (
                search.verifyingCatalogScope &&
                result !in listOf(CatalogSyncResult.Current, CatalogSyncResult.Updated)
            ) {
                val error =
                    when (result) {
                        CatalogSyncResult.Importing -> R.string.catalog_importing
                        CatalogSyncResult.AccessDenied -> R.string.access_denied
                        else -> R.string.catalog_sync_failed
                    }
                // The refresh suspends, so the screen is read again and only updated if it still
                // shows the same home.
                val current = mutableScreen.value as? SessionScreen.Search ?: return
                if (current.home == search.home) {
                    mutableScreen.value = current.copy(verifyingCatalogScope = false, message = error)
                }
                return
            }
            stockUpdated = result == CatalogSyncResult.Updated
            // A denied result builds denied facts directly instead of querying stock for them.
            if (result == CatalogSyncResult.AccessDenied) {
                CatalogSearchAccess(denied = true)
            } else {
                stock.catalogSearchAccess(session)
            }
        } catch (e: SQLiteException) {
            // Outside verification a database error keeps the screen's previous access facts, so
            // the steps below change little.
            if (search.verifyingCatalogScope) {
                val current = mutableScreen.value as? SessionScreen.Search ?: return
                if (current.home == search.home) {
                    mutableScreen.value =
                        current.copy(verifyingCatalogScope = false, message = R.string.catalog_sync_failed)
                }
                return
            }
            search.catalogAccess
        }

    val current = mutableScreen.value as? SessionScreen.Search ?: return
    if (current.home != search.home) return
    // The chosen store survives only if it is still among the accessible stores; otherwise it
    // becomes null and counts as a store change.
    val storeCode = current.catalogStore?.takeIf { code -> accessFacts.stores.any { it.code == code } }
    val dailySalesRemoved = current.catalogAccess.showsDailySales && !accessFacts.showsDailySales
    // Only the daily-sales visibility was revoked: keep the catalog and strip the sales figures.
    val dailySalesOnlyRemoved =
        dailySalesRemoved && current.catalogAccess.copy(showsDailySales = false) == accessFacts
    // Stores are compared by code list, so going from stores A,B to only A counts as a change, as
    // does any flag or metrics difference.
    val storeChanged =
        storeCode != current.catalogStore ||
            accessFacts.restrictedStore != current.catalogAccess.restrictedStore ||
            accessFacts.denied != current.catalogAccess.denied ||
            accessFacts.metrics != current.catalogAccess.metrics ||
            accessFacts.showsDailySales != current.catalogAccess.showsDailySales ||
            accessFacts.stores.map { it.code } != current.catalogAccess.stores.map { it.code }
    // A reset empties products, count, cards and hasMore. When only daily sales was revoked, cards
    // and subgroup are stripped of sales instead.
    val resetCatalog = storeChanged && !dailySalesOnlyRemoved
    if (storeChanged) discardInternalPhotoEdit(current)
    val updated =
        current.copy(
            catalogStore = storeCode,
            catalogAccess = accessFacts,
            products = current.products.takeUnless { resetCatalog } ?: emptyList(),
            productCount = if (resetCatalog) 0 else current.productCount,
            catalogCards =
                when {
                    dailySalesOnlyRemoved -> current.catalogCards.mapValues { (_, card) -> card.withoutDailySales() }
                    resetCatalog -> emptyMap()
                    else -> current.catalogCards
                },
            catalogFilters = current.catalogFilters.visible(accessFacts.metrics),
            loading = false,
            hasMore = current.hasMore && !resetCatalog,
            subgroup =
                when {
                    dailySalesOnlyRemoved -> current.subgroup?.withoutDailySales()
                    storeChanged -> null
                    else -> current.subgroup
                },
            photoGallery = if (storeChanged) null else current.photoGallery,
            productReports = if (storeChanged) null else current.productReports,
            priceTag = if (storeChanged) null else current.priceTag,
            selected = if (accessFacts.denied) null else current.selected,
            message = current.message.takeUnless { current.verifyingCatalogScope },
        )
    mutableScreen.value = updated
    // A subgroup still loading or updating was fetched with sales, so it is loaded again without
    // them.
    if (dailySalesOnlyRemoved) {
        updated.subgroup?.takeIf { group -> group.loading || group.updating }?.let { group ->
            loadCatalogSubgroup(updated, group)
        }
    }
    // Products reload after verification, a reset, any stock or product update, or when access
    // changed while a load was pending.
    if (current.verifyingCatalogScope || resetCatalog || stockUpdated || productsUpdated || (accessFacts != current.catalogAccess && current.loading)) {
        loadProducts()
    }
    if (dailySalesRemoved) {
        // Revoke failures are ignored so that the remaining refresh steps still run.
        try {
            noSalesDailySales.revoke(session)
        } catch (e: SQLiteException) {
        }
    }
    if (productsUpdated && !accessFacts.denied) refreshSelectedCatalogProduct(current)
    // Daily sales are fetched only when visible, not denied and online.
    if (!accessFacts.showsDailySales || accessFacts.denied || current.home.offline) return
    try {
        noSalesDailySales.refreshCatalogStores(session, accessFacts.stores.map { it.code })
    } catch (e: SQLiteException) {
        return
    }
    (mutableScreen.value as? SessionScreen.Search)
        ?.takeIf { screen -> screen.home == current.home && screen.catalogAccess == accessFacts }
        ?.let { screen -> refreshCatalogCardSales(screen) }
}
