/*
 * Runs one dashboard sync through the model and reloads counts. Only manual runs publish a result,
 * which is false on a SQLite error, and progress and pulling always reset at the end.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException
import androidx.compose.runtime.MutableState

suspend fun synchronizeAnalyticsDashboard(
    model: SessionViewModel,
    home: SessionScreen.Home,
    manual: Boolean,
    syncProgress: MutableState<DashboardSyncProgress?>,
    pulling: MutableState<Boolean>,
    counts: MutableState<AnalyticsDashboardCounts?>,
    syncResult: MutableState<Boolean?>
) {
    try {
        val ok = model.syncAnalyticsDashboard(
            home,
            analyticsSyncSuccess(manual, syncProgress)
        )
        loadCounts(model, home, pulling, syncProgress, counts, false, true)
        if (manual) syncResult.value = ok
    } catch (_: SQLiteException) {
        if (manual) syncResult.value = false
    } finally {
        // This runs in finally, so the reset also happens on cancellation or any other exception.
        syncProgress.value = null
        pulling.value = false
    }
}
