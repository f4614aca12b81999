/*
 * Counts the checked illiquid positions in today's overview and records them as dashboard
 * progress. If an online refresh is requested and denied access, empty progress is returned. If no
 * overview is available, cached analytics counts are returned.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.CoroutineScope

internal class SessionViewModelAnalyticsIlliquidsProgress(
    private val refreshChecks: Boolean,
    private val home: SessionScreen.Home,
    private val viewModel: SessionViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope): DashboardProgress {
        if (refreshChecks && !home.offline && !home.session.profile.isPlatformRoot &&
            viewModel.illiquids.refresh(home.session, true) == CatalogSyncResult.AccessDenied
        ) {
            return viewModel.rememberDashboardProgress(home.session, "illiquids", DashboardProgress())
        }
        val overview = viewModel.illiquids.read(
            home.session,
            culinaryDay(),
            home.storeTitle,
            true,
            false,
        )
        val positions = overview?.positions
            ?: return viewModel.cachedAnalyticsCounts(home.session).illiquids
        // Positions with a null check count as unchecked. For example, 3 checked out of 5
        // positions gives progress (3, 5).
        val counted = positions.count { it.check?.checked == true }
        return viewModel.rememberDashboardProgress(home.session, "illiquids", DashboardProgress(counted, positions.size))
    }
}
