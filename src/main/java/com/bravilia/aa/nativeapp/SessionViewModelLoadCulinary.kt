/*
 * Loads the culinary screen in the view model's coroutine scope. It refreshes data for display,
 * reads the report snapshot with live means applied, the store's drafts and the pending operation
 * queue, and writes them into the screen state through updateCulinary. A database failure only
 * clears loading and shows a storage error. Afterwards it may run again for the current screen.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal fun SessionViewModel.loadCulinary(view: SessionScreen.Culinary) {
    viewModelScope.launch {
        val session = view.home.session
        try {
            val refresh = culinary.refreshForDisplay(session, view.day, view.store)
            val result = refresh.result
            val snapshot = culinary.report(session, view.day, view.store)
                ?.withLiveMeans(refresh.live)
            val drafts = view.store
                ?.let { culinaryDrafts.list(session, view.day, it) }
                .orEmpty()
            val pendingOps = culinaryDrafts.queue(session)
            updateCulinary(view) {
                it.copy(
                    snapshot = snapshot,
                    loading = false,
                    offline = result == CulinaryReadResult.Unavailable,
                    message = when (result) {
                        CulinaryReadResult.AccessDenied ->
                            R.string.access_denied

                        // Unavailable picks the most specific note: a provisional snapshot wins,
                        // no snapshot at all means unavailable, and any other snapshot is shown as
                        // offline.
                        CulinaryReadResult.Unavailable -> when {
                            snapshot?.provisionalFrom != null ->
                                R.string.culinary_provisional

                            snapshot == null -> R.string.culinary_unavailable
                            else -> R.string.offline
                        }

                        CulinaryReadResult.RateLimited ->
                            R.string.culinary_rate_limited

                        CulinaryReadResult.InvalidResponse ->
                            R.string.culinary_unavailable

                        CulinaryReadResult.Updated -> null
                    },
                    drafts = if (snapshot?.canEdit == true) drafts else emptyList(),
                    queue = pendingOps
                )
            }
            // Replay of queued operations is signalled only after a successful fresh read, with at
            // least one queued op and submit rights; trySend does not wait for a receiver.
            if (api.canSubmitCulinaryReport(session) &&
                pendingOps.count > 0 &&
                result == CulinaryReadResult.Updated
            ) culinaryReplayRequests.trySend(Unit)
        } catch (_: SQLiteException) {
            updateCulinary(view) {
                it.copy(loading = false, message = R.string.storage_error)
            }
        }
        // Reloads only when a queued overview refresh is flagged, reports are in the foreground,
        // and the screen still shows the same home (by identity), day and store, with its overview
        // visible and not already refreshing.
        val current = mutableScreen.value as? SessionScreen.Culinary
        if (queuedCulinaryOverviewRefresh &&
            culinaryReportsForeground &&
            current != null &&
            current.home === view.home &&
            current.day == view.day &&
            current.store == view.store &&
            current.showsCulinaryOverview &&
            !current.refreshing
        ) loadCulinary(current)
    }
}
