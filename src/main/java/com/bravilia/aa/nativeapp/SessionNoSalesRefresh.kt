/*
 * Refreshes no-sales data for one session, then updates the no-sales screen if it still belongs to
 * that session. Progress shows on the account home only while prepareNoSales runs, and SQLite
 * errors end the refresh silently.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException
import kotlinx.coroutines.flow.first

internal class SessionNoSalesRefresh(
    private val model: SessionViewModel,
    private val session: Session,
) {
    internal suspend fun refreshNoSales() {
        try {
            var analyticsScreen: SessionScreen.Home? = model.mutableScreen.value.getAccountHome()
            // The identity check means an equal but separate session object gets no progress
            // indicator.
            analyticsScreen = analyticsScreen?.takeIf { candidate -> candidate.session === session }
            if (analyticsScreen != null) {
                model.analyticsNoSalesProgress(analyticsScreen, true)
            }
            val result = model.prepareNoSales(session)
            if (analyticsScreen != null) {
                model.analyticsNoSalesProgress(analyticsScreen, false)
            }
            // Only Updated or AccessDenied results go on to touch the screen.
            if (result != CatalogSyncResult.Updated && result != CatalogSyncResult.AccessDenied) return
            // Suspends until SessionFirstPredicate passes; the screen is then read again below.
            model.mutableScreen.first { screen -> SessionFirstPredicate(model, session)(screen) }
            val currentNoSales = model.mutableScreen.value as? SessionScreen.NoSales
            if (
                currentNoSales == null ||
                currentNoSales.home?.session !== session ||
                currentNoSales.offline
            ) return
            // An open screen that is already refreshing is left alone.
            if (currentNoSales.open && !currentNoSales.refreshing) {
                model.loadNoSales(true, false)
            } else if (!currentNoSales.open) {
                // A closed screen only gets its revision bumped, e.g. from 4 to 5.
                model.mutableScreen.value = currentNoSales.copy(dashboardNoSalesRevision = currentNoSales.dashboardNoSalesRevision + 1L)
            }
        } catch (_: SQLiteException) {
        }
    }
}
