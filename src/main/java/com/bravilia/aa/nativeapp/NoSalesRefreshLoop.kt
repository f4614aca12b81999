/*
 * Refreshes no-sales data on each signal from noSalesUpdates after a short wait. It reloads the
 * live no-sales screen when one is shown; otherwise, for an online dashboard, it refreshes the
 * data and bumps the dashboard's no-sales revision.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

internal suspend fun SessionViewModel.noSalesRefreshLoop(
    activeSession: Session,
    noSalesUpdates: Channel<Unit>,
) {
    for (ignored in noSalesUpdates) {
        delay(450)
        // Drop one update queued during the delay.
        noSalesUpdates.tryReceive()
        // Suspends until no live no-sales screen blocks refreshing.
        mutableScreen.first { screen ->
            val noSales = activeNoSalesLive(activeSession, screen)
            noSales == null || !noSales.blocksLiveRefresh
        }
        if (activeNoSalesLive(activeSession) != null) {
            loadNoSales(true)
            continue
        }
        // Skips unless home.offline is exactly false; a missing dashboard or home also skips.
        if (activeAnalyticsDashboard(activeSession)?.home?.offline != false) continue
        // A database error drops this signal, and the loop waits for the next one.
        val result = try {
            noSales.refresh(activeSession)
        } catch (e: SQLiteException) {
            continue
        }
        try {
            when (result) {
                CatalogSyncResult.Updated,
                CatalogSyncResult.Current,
                CatalogSyncResult.AccessDenied,
                -> activeAnalyticsDashboard(activeSession)?.let { current ->
                    mutableScreen.value = current.copy(
                        dashboardNoSalesRevision = current.dashboardNoSalesRevision + 1,
                    )
                }
                else -> {}
            }
        } catch (e: SQLiteException) {
        }
    }
}
