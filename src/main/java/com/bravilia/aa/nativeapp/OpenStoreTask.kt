/*
 * Fills a store task's entry step by step, report first and then catalog, each written by task id
 * so earlier results stay even if a later step fails.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException

internal suspend fun SessionViewModel.openStoreTask(view: SessionScreen.Tasks, assigned: AssignedStoreTask) {
    val session = view.home.session
    try {
        val report = taskReports.read(session, assigned)
        updateStoreTask(session, assigned.id) { it.copy(report = report) }
        val sync = if (view.home.offline) CatalogSyncResult.Current else stock.refresh(session, reuseCurrent = true)
        // Denied access clears the catalog and skips reading it, while offline homes never take
        // this branch.
        if (sync == CatalogSyncResult.AccessDenied) {
            updateStoreTask(session, assigned.id) { it.copy(catalog = null) }
            return
        }
        val catalog = stock.taskCatalog(session, assigned)
        updateStoreTask(session, assigned.id) { it.copy(catalog = catalog) }
    } catch (e: SQLiteException) {
        // Any SQLite failure, including one after the report was stored, ends in a storage error.
        updateStoreTask(session, assigned.id) { it.copy(errorRes = R.string.storage_error) }
    }
}
