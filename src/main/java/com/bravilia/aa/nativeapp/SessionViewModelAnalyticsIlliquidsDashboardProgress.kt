/*
 * Yields the illiquids dashboard progress for a home screen. Platform-root profiles get empty
 * progress, and other profiles are delegated to the view model's illiquids analytics.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.CoroutineScope

internal class SessionViewModelAnalyticsIlliquidsDashboardProgress(
    private val home: SessionScreen.Home,
    private val refresh: Boolean,
    private val viewModel: SessionViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope): DashboardProgress {
        if (home.session.profile.isPlatformRoot) return DashboardProgress()
        // Preparation runs only on an online refresh. An AccessDenied result stores empty progress
        // under the illiquids key.
        if (refresh && !home.offline && viewModel.prepareIlliquids(home.session) == CatalogSyncResult.AccessDenied) {
            return viewModel.rememberDashboardProgress(home.session, "illiquids", DashboardProgress())
        }
        return viewModel.analyticsIlliquidsProgress(home)
    }
}
