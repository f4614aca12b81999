/*
 * Rebuilds the cached catalog page for a session in one transaction and keeps it only if that
 * session still owns the home.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException
import androidx.room.withTransaction
import kotlinx.coroutines.delay

internal suspend fun SessionViewModel.refreshPreparedCatalogPage(
    session: Session,
    tables: Set<String>
) {
    // Rebuilds are delayed 250 ms only when a page is already cached.
    if (preparedCatalogPage != null) delay(250L)
    val home = mutableScreen.value.accountHome ?: return
    if (home.session !== session) return
    val sort = preferredCatalogSort(session)
    // A SQLite error leaves the previous page untouched.
    try {
        val prepared = database.withTransaction { buildPreparedCatalogPage(session, home, sort) }
        val current = mutableScreen.value.accountHome
        // Checked again after suspending because the home may have changed; a null result clears
        // the cache.
        if (current?.session === session) {
            preparedCatalogPage = prepared
        }
    } catch (_: SQLiteException) {
    }
}
