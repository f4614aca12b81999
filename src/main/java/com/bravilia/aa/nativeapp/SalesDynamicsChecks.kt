/*
 * Gathers checks for all reports in a range after an access check, reporting progress as (done,
 * total), starting with (0, total).
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.coroutineScope

internal suspend fun ArchiveRepository.salesDynamicsChecks(
    session: Session,
    from: String,
    to: String,
    progress: suspend (Int, Int) -> Unit
): ArrayList<SalesDynamicsCheck> {
    if (!session.profile.canViewSalesDynamics) throw AuthException(AuthFailure.AccessDenied)
    val reports = reportsInRange(session, from, to)
    val checks = ArrayList<SalesDynamicsCheck>()
    var checked = 0
    progress(0, reports.size)
    // Each coroutineScope waits for its whole window, so at most three lookups run together; for
    // example, seven reports run as windows of 3, 3 and 1.
    reports.asSequence().chunked(3).forEach { window ->
        coroutineScope { salesDynamicsBatch(this@salesDynamicsChecks, session, window, checks) { progress(++checked, reports.size) } }
    }
    return checks
}
