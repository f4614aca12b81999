/*
 * Groups three progress values; each omitted argument gets its own freshly constructed
 * DashboardProgress.
 */
package com.bravilia.aa.nativeapp

data class AnalyticsDashboardCounts(
    val noSales: DashboardProgress = DashboardProgress(),
    val illiquids: DashboardProgress = DashboardProgress(),
    val clusters: DashboardProgress = DashboardProgress(),
)
