/*
 * Reads culinary history for a chosen store in a coroutine and stores it on the culinary screen,
 * unless the history shown there has changed since the request began.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal fun SessionViewModel.loadCulinaryHistory(
    force: Boolean,
    active: SessionScreen.Culinary,
    history: CulinaryHistoryView,
    store: String,
    pending: CulinaryHistoryView
) {
    viewModelScope.launch {
        // Without force, an offline screen or offline history makes the read report failures only.
        val reportFailureOnly = !force && (active.offline || history.offline)
        val read = try {
            readSelectedCulinaryHistory(
                session = active.home.session,
                fallbackDay = active.day,
                requestedStore = store,
                previous = history,
                reportFailureOnly = reportFailureOnly
            )
        } catch (_: SQLiteException) {
            history.copy(message = R.string.storage_error)
        }
        updateCulinary(active) {
            // The identity check against pending drops results from a request that has since been
            // replaced.
            if (it.history !== pending) return@updateCulinary it
            it.copy(history = read.copy(loading = false))
        }
    }
}
