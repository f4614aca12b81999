/*
 * Serves the archive screens: it gates archive access per session, then loads listings, sales
 * dynamics checks and no-sales history from the API. Each public method switches to the IO
 * dispatcher and builds its result from reports returned by reportsInRange and their details.
 * Responses for listings are checked against the session's organization before use. Period history
 * loads report details concurrently through readHistoryFiles, then folds them into per-day and
 * per-product views.
 */
package com.bravilia.aa.nativeapp

import android.os.SystemClock
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class ArchiveRepository(
    database: SessionDatabase,
    private val api: AuthApi,
    private val endpoint: String,
) {
    /**
     * Taken once from the database; it holds the per-scope access records that mayOpen reads and
     * writes.
     */
    private val access = database.archiveAccess()

    /**
     * Returns false without touching the network when no access record exists for the session's
     * scope. Otherwise it records access and, when online, probes the summary endpoint.
     */
    suspend fun mayOpen(session: Session, offline: Boolean): Boolean = withContext(Dispatchers.IO) {
        val scope = scope(session)
        if (!access.has(scope)) return@withContext false
        access.save(ArchiveAccess(scope, true))
        if (!offline) {
            try {
                api.archiveSummary(session)
            } catch (failure: AuthException) {
                // Only a denial revokes access. Invalid credentials propagate to the caller. Other
                // auth failures, I/O errors and malformed JSON leave access granted.
                if (failure.reason == AuthFailure.AccessDenied) {
                    revoke(session)
                    return@withContext false
                }
                if (failure.reason == AuthFailure.InvalidCredentials) throw failure
            } catch (ignored: IOException) {
            } catch (ignored: JSONException) {
            }
        }
        true
    }

    suspend fun listing(session: Session, filters: ArchiveFilters): ArchiveListing = withContext(Dispatchers.IO) {
        // The first reports page starts concurrently, while the other parts are fetched one after
        // another and awaited at the end.
        val requestedReports = async { api.archiveReportsPage(session, filters.from, filters.to, 1, filters.store) }
        val summary = listPart { api.archiveSummary(session) }?.takeIf { response ->
            verifyArchiveOrganization(response, session.profile.organization)
            // The summary is dropped unless its period ends exactly on the requested end date, for
            // example "2024-05-31" against filters.to.
            response.getJSONObject("summary").getString("period_end_iso") == filters.to
        }
        val storeSummaries = listPart {
            api.archiveStoreSummaries(session, filters.from, filters.to).also { response ->
                verifyArchiveOrganization(response, session.profile.organization)
            }.getJSONArray("stores")
        }
        val history = listPart { api.archiveDates(session).also { verifyArchiveOrganization(it, session.profile.organization) }.getJSONArray("dates") }
        val defaultDate = listPart {
            api.archiveProductsDefault(session).also { response ->
                verifyArchiveOrganization(response, session.profile.organization)
            }.archivePeriodIsoOrNull()
        }
        val reports = requestedReports.await()
        // archivePage builds page 1 from the reports, and the separately fetched parts replace its
        // fields. Any part that listPart yielded as null is carried as null.
        archivePage(reports, session.profile.organization, filters, 1).copy(
            summary = summary,
            storeSummaries = storeSummaries,
            dates = history?.archiveDates(session.profile.organization),
            defaultPeriodDay = defaultDate,
        )
    }

    suspend fun salesDynamicsChecks(
        session: Session,
        from: String,
        to: String,
        progress: suspend (Int, Int) -> Unit,
    ): List<SalesDynamicsCheck> = withContext(Dispatchers.IO) {
        // Report details load one at a time. After each one, progress receives the count done so
        // far and the total, so three reports report 1/3, 2/3 and 3/3.
        val reports = reportsInRange(session, from, to)
        reports.mapIndexed { index, report ->
            details(session, report).also { progress(index + 1, reports.size) }
        }.flatMap { details ->
            details.rows.map { row ->
                val check = culinaryDynamicsCheck(
                    article = row.article,
                    source = row.report.culinarySourceText(),
                    currentFields = row.snapshot.fields,
                    status = row.snapshot.status,
                ) ?: invalidArchive()
                // A row for which culinaryDynamicsCheck yields null fails the whole call through
                // invalidArchive.
                SalesDynamicsCheck(
                    reportKey = row.report.reportKey(),
                    reportDate = row.report.reportDateIso,
                    approvedAtMillis = row.report.approvedAtMillis,
                    workbookName = row.report.name,
                    sourceName = row.report.culinarySourceText(),
                    storeCode = row.report.store,
                    check = check.copy(sourceText = row.report.culinarySourceText()),
                )
            }
        }
    }

    suspend fun noSalesHistoryPhotoRows(session: Session, day: String, store: String): List<NoSalesArchivePosition> =
        withContext(Dispatchers.IO) {
            // Covers a single day for one store, keeping only positions marked photo-eligible.
            reportsInRange(session, day, day, store).flatMap { report ->
                readNoSalesArchivePositions(report, details(session, report))
            }.filter { it.photoEligible }
        }

    suspend fun noSalesHistoryPeriod(
        session: Session,
        from: String,
        through: String,
        store: String,
    ): NoSalesArchivePeriod = withContext(Dispatchers.IO) {
        val restoredFiles = mutableMapOf<ArchivedReport, ArchivedReportDetails>()
        val states = mutableMapOf<String, MutableList<NoSalesArchivePeriodState>>()
        val workbookNames = mutableSetOf<String>()
        // The callback runs only after all downloads finish, one report at a time in list order,
        // so the mutable maps here are never written concurrently.
        readHistoryFiles(session, reportsInRange(session, from, through, store)) { report, details ->
            restoredFiles[report] = details
            val dayStates = states.getOrPut(report.reportDateIso) { mutableListOf() }
            workbookNames.add(report.name)
            for (position in readNoSalesArchivePositions(report, details)) {
                dayStates.add(NoSalesArchivePeriodState(report, position))
            }
        }
        val days = states.map { (reportDate, positions) ->
            val productPositions = positions.associateBy { it.position.row.productId }.values.toList()
            val sources = productPositions.filter { it.position.photoEligible }.map { it.position }.sortedWith(
                NoSalesPhotoOrder()
            )
            NoSalesArchivePeriodDay(
                reportDate = reportDate,
                selected = productPositions.size,
                mixed = productPositions.count { noSalesArchiveMatches(IlliquidsFilter.Mixed, it.position.row) },
                printed = productPositions.count { noSalesArchiveMatches(IlliquidsFilter.Printing, it.position.row) },
                attached = sources.count { it.row.photoUrl != null },
                absent = productPositions.count { noSalesArchiveMatches(IlliquidsFilter.Absent, it.position.row) },
                deleted = sources.count { it.row.photoUrl == null },
                positions = productPositions,
                sources = sources,
                primaryReport = productPositions.map(NoSalesArchivePeriodState::report).ifEmpty {
                    // When no positions survive for a day, the primary report falls back to any
                    // restored report of that date. Such a report always exists, because each day
                    // key was added while its report was restored.
                    restoredFiles.keys.filter { it.reportDateIso == reportDate }
                }.minWith(compareBy(ArchivedReport::name)),
            )
        }.sortedByDescending { it.reportDate }
        // Days are already sorted newest first, and groupBy keeps encounter order, so the first
        // entry of each marker-and-product group comes from the newest day.
        val compatibleRows = days.asSequence().flatMap { it.positions.asSequence() }.filter { day ->
            day.position.row.newArrivalProductCode.isNullOrEmpty() && day.position.row.reportRequired
        }.groupBy { it.position.row.markerKey to it.position.row.productId }.values.map { group ->
            val newest = group.first()
            // selectedYesterday is capped at 1, so any larger value such as 3 becomes 1.
            NoSalesArchivePeriodRow(newest.position.row, minOf(newest.selectedYesterday, 1), newest.position.note)
        }.sortedWith(NoSalesPeriodRowsOrder())
        NoSalesArchivePeriod(
            storeCode = store,
            from = from,
            to = through,
            workbookCount = workbookNames.size,
            receivedDays = restoredFiles.keys.mapTo(mutableSetOf(), ArchivedReport::reportDateIso),
            days = days,
            compatibleRows = compatibleRows,
            reportsByDay = restoredFiles.keys.sortedWith(ReportOrder()).groupBy { it.reportDateIso },
        )
    }

    suspend fun noSalesHistoryCheck(
        session: Session,
        day: String,
        store: String,
        article: String,
    ): ArchivePositionSnapshot<NoSalesArchivePosition>? = withContext(Dispatchers.IO) {
        // Each report contributes at most its first position matching the article.
        val matches = reportsInRange(session, day, day, store).mapNotNull { report ->
            val restoredFile = details(session, report)
            readNoSalesArchivePositions(report, restoredFile).firstOrNull { it.row.productId == article }
                ?.let { position -> ArchivePositionSnapshot(report, restoredFile, position) }
        }
        // A match in more than one report of the same day and store is treated as an invalid
        // archive. No match returns null.
        if (matches.size > 1) invalidArchive()
        matches.singleOrNull()
    }

    private suspend fun readHistoryFiles(
        session: Session,
        reports: List<ArchivedReport>,
        accept: (ArchivedReport, ArchivedReportDetails) -> Unit,
    ) {
        coroutineScope {
            // Each download runs in its own async, limited by the historyTransfers permits.
            // awaitAll keeps the input order. A failure in any download cancels the others and is
            // rethrown from coroutineScope.
            reports.map { report ->
                async { report to historyTransfers.withPermit { completeHistoryDetails(session, report) } }
            }.awaitAll().forEach { (report, restoredFile) ->
                accept(report, restoredFile)
            }
        }
    }

}
