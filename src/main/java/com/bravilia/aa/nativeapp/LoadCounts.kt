/*
 * Fetches the illiquids dashboard progress through the session model and passes the results to
 * show, along with the three state holders and an updater for the counts.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.MutableState

private suspend fun loadCounts(
    refresh: Boolean,
    model: SessionViewModel,
    home: SessionScreen.Home,
    afterSync: Boolean,
    pulling: MutableState<Boolean>,
    syncProgress: MutableState<DashboardSyncProgress?>,
    counts: MutableState<AnalyticsDashboardCounts>,
    show: (
        Boolean,
        MutableState<Boolean>,
        MutableState<DashboardSyncProgress?>,
        MutableState<AnalyticsDashboardCounts>,
        (AnalyticsDashboardCounts) -> AnalyticsDashboardCounts,
    ) -> Unit,
) {
    // The loader lambda forwards whatever refresh flag loadDashboardProgress gives it, which need
    // not be this refresh. The updater changes only illiquidsProgress and keeps the other counts
    // fields as they were.
    loadDashboardProgress(
        refresh,
        { forRefresh -> model.analyticsIlliquidsDashboardProgress(home, forRefresh) },
        { progress ->
            show(
                afterSync,
                pulling,
                syncProgress,
                counts,
            ) { c ->
                c.copy(illiquidsProgress = progress)
            }
        },
    )
}
