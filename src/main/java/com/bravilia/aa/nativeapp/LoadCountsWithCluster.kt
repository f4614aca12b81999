/*
 * Loads cluster progress through loadDashboardProgress and puts the result into the dashboard
 * counts state.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal suspend fun loadCountsWithCluster(
    refresh: Boolean,
    noSales: Job,
    model: SessionViewModel,
    home: SessionScreen.Home,
    afterSync: Boolean,
    pulling: MutableState<Boolean>,
    syncProgress: MutableState<DashboardSyncProgress?>,
    counts: MutableState<AnalyticsDashboardCounts?>
) = loadDashboardProgress(
    refresh,
    { loadClusterProgress(it, noSales, model, home) }
) { progress ->
    show(afterSync, pulling, syncProgress, counts) { it.copy(clusterProgress = progress) }
}
