/*
 * Starts the dashboard's analytics loads: two coroutines fill missing no-sales and illiquid
 * progress, and a third runs the main counts load, whose job alone goes back to the caller.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The returned Job tracks only loadCounts, so cancelling it leaves the two progress coroutines
 * running in the receiver scope.
 */
private fun CoroutineScope.launchDashboardLoads(
    canRefresh: Boolean,
    counts: MutableState<AnalyticsDashboardCounts>,
    model: SessionViewModel,
    home: SessionScreen.Home,
    pulling: MutableState<Boolean>,
    syncProgress: MutableState<DashboardSyncProgress>,
): Job {
    launch {
        if (canRefresh && counts.value.noSales.total == null) {
            loadDashboardProgress(
                    false,
                    load = { refresh -> model.analyticsNoSalesProgress(home, refresh) },
                    accept = { progress ->
                        if (counts.value.noSales.total == null && progress.total != null) {
                            counts.value = counts.value.copy(noSales = progress)
                        }
                    },
                )
        }
    }
    launch {
        // Mirrors the no-sales branch: nothing loads when canRefresh is false or a total already
        // exists.
        if (canRefresh && counts.value.illiquids.total == null) {
            loadDashboardProgress(
                    false,
                    load = { refresh -> model.analyticsIlliquidsDashboardProgress(home, refresh) },
                    accept = { progress ->
                        if (counts.value.illiquids.total == null && progress.total != null) {
                            counts.value = counts.value.copy(illiquids = progress)
                        }
                    },
                )
        }
    }
    return launch {
        loadCounts(model, home, pulling, syncProgress, counts, canRefresh)
    }
}
