/*
 * Reloads a catalog subgroup's items, optionally after a 300 ms debounce. Stock is refreshed first
 * only when the route is loading and online.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException
import androidx.room.withTransaction
import kotlinx.coroutines.delay

internal suspend fun SessionViewModel.reloadCatalogSubgroup(
    debounce: Boolean,
    route: CatalogSubgroup,
    search: SessionScreen.Search,
    session: Session,
) {
    runCatching {
        if (debounce) delay(300)
        if (route.loading && !search.home.offline) stock.refresh(session, true)
        val items = database.withTransaction { catalogSubgroupItems(session, route, search) }
        updateCatalogSubgroup(session, route) { it.copy(items = items, loading = false, updating = false, message = null) }
    }.onFailure {
        // A SQLite failure clears the loading flags and shows a storage error, and any other
        // failure is rethrown.
        if (it is SQLiteException) updateCatalogSubgroup(session, route) { it.copy(loading = false, updating = false, message = R.string.storage_error) } else throw it
    }
}
