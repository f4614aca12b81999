/*
 * Loads the store directory for a clustering screen, refreshing it first when online and keeping
 * the active directory on a database error.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException

internal suspend fun openClusteringStores(
    model: SessionViewModel,
    home: SessionScreen.Home,
    active: SessionScreen.Clustering,
    loading: SessionScreen.Clustering,
) {
    val directory = try {
        if (!home.offline) try {
            model.stores.refreshDirectory(home.session)
        } catch (_: AuthException) {
            null
        }
        model.stores.directory(home.session)
    } catch (_: SQLiteException) {
        active.directory
    }
    if (model.mutableScreen.value === loading) model.mutableScreen.value = loading.copy(storesLoading = false, directory = directory)
}
