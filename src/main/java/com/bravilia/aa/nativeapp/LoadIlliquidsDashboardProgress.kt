/*
 * Asks the session model for illiquids dashboard progress and passes refresh through unchanged.
 */
package com.bravilia.aa.nativeapp

private suspend fun loadIlliquidsDashboardProgress(
    model: SessionViewModel,
    home: SessionScreen.Home,
    refresh: Boolean,
) = model.analyticsIlliquidsDashboardProgress(home, refresh)
