/*
 * Loads full details for all reports concurrently, limited by the historyTransfers semaphore, then
 * hands each report and its details to accept in input order.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.withPermit

internal suspend fun ArchiveRepository.readHistoryFiles(
    session: Session,
    reports: List<ArchivedReport>,
    accept: (ArchivedReport, ArchivedReportDetails) -> Unit,
) = coroutineScope {
    val details = reports.map { report ->
        async { historyTransfers.withPermit { completeHistoryDetails(session, report) } }
    }
    // Awaiting by index keeps callbacks sequential and ordered; a failed load cancels the scope
    // and rethrows.
    reports.forEachIndexed { index, report -> accept(report, details[index].await()) }
}
