/*
 * Computes the home dashboard's progress as clustered versus total products, passing pending
 * cluster assignments to the catalog count; platform-root profiles get an empty progress.
 */
package com.bravilia.aa.nativeapp

internal class AnalyticsClusterProgress(
    private val home: SessionScreen.Home,
    private val model: SessionViewModel
) {
    suspend fun run(): DashboardProgress {
        val session = home.session
        if (session.profile.isPlatformRoot) return DashboardProgress()
        val counts = model.catalog.countClusters(
            session,
            model.clusterAssignments.pendingProducts(session)
        )
        return DashboardProgress(counts.clustered, counts.total)
    }
}
