/*
 * Starts every report's lookup in the window at once, then awaits them in input order, so checks
 * keeps report order and checked fires once per report.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.salesDynamicsBatch(
    repository: ArchiveRepository,
    session: Session,
    reports: List<ArchivedReport>,
    checks: ArrayList<SalesDynamicsCheck>,
    checked: suspend () -> Unit
) {
    val batch = reports.map { report -> async { repository.pendingReportChecks(session, report) } }
    batch.forEach { deferred ->
        checks += deferred.await()
        checked()
    }
}
