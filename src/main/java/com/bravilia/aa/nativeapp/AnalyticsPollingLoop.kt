package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private const val POLL_INTERVAL_MS = 30_000L

/**
 * Re-reads the illiquids progress every 30s. Only the very first run waits one
 * interval before the first read. Suppressed while the manual refresh /
 * pull-to-refresh / background dashboard sync is in flight.
 */
private suspend fun CoroutineScope.analyticsPollingLoop(
    resumedOnce: Ref.BooleanRef,
    model: SessionViewModel,
    home: SessionScreen.Home,
    refreshing: MutableState<Boolean>,
    pulling: MutableState<Boolean>,
    syncProgress: MutableState<DashboardSyncProgress?>,
    counts: MutableState<AnalyticsDashboardCounts>,
) {
    // resumedOnce is owned by the caller and outlives this call, so a restarted loop reads at once
    // instead of waiting another 30s.
    if (!resumedOnce.element) {
        resumedOnce.element = true
        delay(POLL_INTERVAL_MS)
    }
    while (coroutineContext.isActive) {
        // While any refresh or sync is running, skip the read so the poll does not overlap it, and
        // check again next tick.
        if (refreshing.value || pulling.value || syncProgress.value != null) {
            delay(POLL_INTERVAL_MS)
            continue
        }
        try {
            val progress = model.analyticsIlliquidsProgress(home, true)
            // Only illiquidsProgress is replaced; the other counts stay as they are.
            counts.value = counts.value.copy(illiquidsProgress = progress)
        } catch (e: SQLiteException) {
            // Keep the last known progress and retry on the next tick.
        }
        delay(POLL_INTERVAL_MS)
    }
}
