/*
 * Fetches no-sales dashboard progress for the home screen directly from the session model.
 */
package com.bravilia.aa.nativeapp

internal suspend fun loadNoSalesProgress(
    refresh: Boolean,
    model: SessionViewModel,
    home: SessionScreen.Home
): DashboardProgress = model.analyticsNoSalesProgress(home, refresh)
