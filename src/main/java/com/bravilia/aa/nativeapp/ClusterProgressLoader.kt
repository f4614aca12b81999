/*
 * Fetches cluster dashboard progress for the home screen from the session model.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.Job

internal suspend fun loadClusterProgress(
    refresh: Boolean,
    noSales: Job,
    model: SessionViewModel,
    home: SessionScreen.Home
): DashboardProgress {
    if (refresh) {
        // A refresh waits for the no-sales job to finish first.
        noSales.join()
    }
    return model.clustersProgress(home, refresh)
}
