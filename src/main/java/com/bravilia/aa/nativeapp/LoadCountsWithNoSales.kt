/*
 * Loads no-sales progress through loadDashboardProgress and puts it into the dashboard counts
 * state; unlike the cluster path, it waits on no job.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.MutableState

internal suspend fun loadCountsWithNoSales(
    refresh: Boolean,
    model: SessionViewModel,
    home: SessionScreen.Home,
    afterSync: Boolean,
    pulling: MutableState<Boolean>,
    syncProgress: MutableState<DashboardSyncProgress?>,
    counts: MutableState<AnalyticsDashboardCounts?>
) = loadDashboardProgress(
    refresh,
    { loadNoSalesProgress(it, model, home) }
) { progress ->
    show(afterSync, pulling, syncProgress, counts) { it.copy(noSalesProgress = progress) }
}
