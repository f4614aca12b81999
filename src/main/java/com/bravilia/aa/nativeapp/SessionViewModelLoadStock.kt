/*
 * Loads the stock actualization screen in up to three passes: publish the locally read snapshot,
 * optionally sync the stock catalog and republish with a message that matches the sync result,
 * then fill in missing daily sales for the selected store. Each write to mutableScreen first
 * checks by identity that the screen still holds the state this load last published, so a screen
 * replaced meanwhile is left alone. publish reads, sorts and enriches the snapshot and returns the
 * state it showed, or the unchanged state if the screen moved on.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException

internal suspend fun SessionViewModel.loadStock(
    home: SessionScreen.Home,
    base: SessionScreen.StockActualization,
    session: Session,
    initialRefresh: Boolean,
    forceRefresh: Boolean,
    initialState: SessionScreen.StockActualization
) {
    // Tracks the state this load last put on screen; every later identity check and the catch
    // block compare against it.
    var currentState = initialState
    try {
        // When offline with a refresh pending, no message is set yet; the sync result decides it.
        val initialMessage = if (home.offline && !initialRefresh) R.string.offline else null
        currentState = publish(session, base, home, currentState, initialRefresh, initialMessage)
        // The refresh runs only if nothing replaced the first publish.
        if (initialRefresh && mutableScreen.value === currentState) {
            val result = stock.refresh(session, !forceRefresh)
            val refreshMessage = when (result) {
                CatalogSyncResult.AccessDenied -> R.string.access_denied
                CatalogSyncResult.Importing -> R.string.catalog_importing
                CatalogSyncResult.Unavailable -> R.string.offline
                CatalogSyncResult.Current,
                CatalogSyncResult.Updated -> null
            }
            // This second publish clears refreshing; Current and Updated leave no message.
            currentState = publish(session, base, home, currentState, false, refreshMessage)
        }
        // Daily sales are fetched only online, only while this load still owns the screen, and
        // only when no message is shown.
        if (!home.offline && mutableScreen.value === currentState && currentState.message == null) {
            val selectedStore = currentState.storeCode
            val snapshot = currentState.snapshot
            val cards = snapshot?.cards.orEmpty()
            if (selectedStore != null && cards.values.any { card -> card.showsDailySales && card.dailySales == null }) {
                val dailyAccess = stock.catalogSearchAccess(session)
                // Yields just the selected store, or an empty list if access lacks that store or
                // hides daily sales.
                val stores = listOf(selectedStore).filter { code ->
                    dailyAccess.stores.any { store -> store.code == code } && dailyAccess.showsDailySales
                }
                noSalesDailySales.refreshCatalogStores(session, stores)
                val access = stock.catalogSearchAccess(session)
                val dailySales = noSalesDailySales.readSearchCards(session, access, cards)
                // Every card's dailySales is replaced, so a product absent from dailySales ends up
                // with null.
                if (mutableScreen.value === currentState && snapshot != null && dailySales.isNotEmpty()) {
                    mutableScreen.value = currentState.copy(
                        snapshot = snapshot.copy(
                            cards = cards.mapValues { (productId, card) -> card.copy(dailySales = dailySales[productId]) }
                        )
                    )
                }
            }
        }
    } catch (e: SQLiteException) {
        // A storage error replaces the screen only if it still holds this load's state.
        if (mutableScreen.value === currentState) {
            mutableScreen.value = currentState.copy(refreshing = false, message = R.string.storage_error)
        }
    }
}

/**
 * Reads, orders and enriches the stock snapshot and shows it if the screen still holds [currentState].
 * Returns the state that this load now owns on screen.
 */
private suspend fun SessionViewModel.publish(
    session: Session,
    base: SessionScreen.StockActualization,
    home: SessionScreen.Home,
    currentState: SessionScreen.StockActualization,
    refreshing: Boolean,
    message: Int?
): SessionScreen.StockActualization {
    val snapshot = stock.read(session, base.storeCode, home.storeTitle)
    // If the snapshot forbids other stores, the profile's store overrides the requested one.
    val storeCode = if (snapshot?.allowsOtherStores == false) session.profile.storeCode else base.storeCode
    // Without a store, a snapshot or items, the snapshot is published unsorted and unenriched.
    val cards = if (storeCode == null || snapshot == null || snapshot.items.isEmpty()) {
        snapshot
    } else {
        val products = snapshot.items.map { it.product }
        val sortOrder = catalog.reportSortOrder(session, storeCode, products.map { it.id }.toSet(), preferredCatalogSort(session))
        val baseCards = stock.catalogSearchCards(session, storeCode, products, rankWithinProducts = true)
        val dailySales = noSalesDailySales.readSearchCards(session, stock.catalogSearchAccess(session), baseCards)
        // Products missing from sortOrder get Int.MAX_VALUE and sort last; ties fall back to
        // product id, so ids 7 and 3 both unranked order as 3, 7.
        val sortedItems = snapshot.items.sortedWith(compareBy<StockActualizationItem> { sortOrder[it.product.id] ?: Int.MAX_VALUE }.thenBy { it.product.id })
        snapshot.copy(items = sortedItems, cards = baseCards.mapValues { (productId, card) -> card.copy(dailySales = dailySales[productId]) })
    }
    val next = base.copy(snapshot = cards, storeCode = storeCode, refreshing = refreshing, message = message)
    // Returning the old state makes the caller's identity checks fail, so it stops writing.
    if (mutableScreen.value !== currentState) return currentState
    mutableScreen.value = next
    return mutableScreen.value as SessionScreen.StockActualization
}
