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
    private val access = database.archiveAccess()

    suspend fun mayOpen(session: Session, offline: Boolean): Boolean = withContext(Dispatchers.IO) {
        val scope = scope(session)
        if (!access.has(scope)) return@withContext false
        // Access is marked open before the online check; an AccessDenied answer then overwrites it
        // through revoke.
        access.save(ArchiveAccess(scope, true))
        if (!offline) {
            try {
                api.archiveSummary(session)
            } catch (failure: AuthException) {
                if (failure.reason == AuthFailure.AccessDenied) {
                    revoke(session)
                    return@withContext false
                }
                // InvalidCredentials propagates. Other auth failures, and network and parse
                // errors, leave access open, so the archive stays usable offline.
                if (failure.reason == AuthFailure.InvalidCredentials) throw failure
            } catch (ignored: IOException) {
            } catch (ignored: JSONException) {
            }
        }
        true
    }

    suspend fun listing(session: Session, filters: ArchiveFilters): ArchiveListing = withContext(Dispatchers.IO) {
        val requestedReports = async { api.archiveReportsPage(session, filters.from, filters.to, 1, filters.store) }
        // The reports page was started first with async and runs alongside these sequential reads.
        // Its failure fails the whole listing, while each listPart yields null on its own.
        val summary = listPart { api.archiveSummary(session) }?.takeIf { response ->
            verifyArchiveOrganization(response, session.profile.organization)
            // The summary is dropped when its period end differs from the requested one. These
            // checks run outside listPart, so their exceptions are not turned into null.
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
        archivePage(reports, session.profile.organization, filters, 1).copy(
            summary = summary,
            storeSummaries = storeSummaries,
            dates = history?.archiveDates(session.profile.organization),
            defaultPeriodDay = defaultDate,
        )
    }

    suspend fun productPhotos(session: Session, article: String, store: String?): List<CatalogProductPhoto> = withContext(Dispatchers.IO) {
        val response = api.archiveProductPhotos(session, article)
        val organization = session.profile.organization
        verifyArchiveOrganization(response, organization)
        val instants = NoSalesTimestampParser()
        val rows = response.optJSONArray("photos") ?: invalidPlan()
        // More than 5000 rows, or a row that is not an object, rejects the whole response. Rows
        // missing a store, workbook name or usable photo are skipped.
        if (rows.length() > 5000) invalidPlan()
        orderedCatalogPhotos((0 until rows.length()).mapNotNull { index ->
            val row = rows.optJSONObject(index) ?: invalidPlan()
            verifyArchiveOrganization(row, organization)
            val photoStore = row.culinaryText("store_code") ?: return@mapNotNull null
            // Rows of the "Кластеры" store are skipped regardless of case; the store filter here
            // compares case-sensitively.
            if (photoStore.equals("Кластеры", true) || store != null && photoStore != store) {
                return@mapNotNull null
            }
            val name = row.culinaryText("file_name")?.takeIf(::isArchiveWorkbookName) ?: return@mapNotNull null
            val rawPhoto = row.culinaryText("photo_url") ?: return@mapNotNull null
            val photo = ArchivePhotoSource.catalog(rawPhoto, endpoint) ?: return@mapNotNull null
            val displayDate = row.culinaryText("report_date")
            // Falls back to the dotted display date read backwards, then to a fixed day.
            val quotedDate = row.culinaryText("report_date_iso")
                ?.takeIf { it.shiftedCulinaryDay(0) != null }
                ?: displayDate?.split('.')?.asReversed()?.joinToString("-")?.takeIf {
                    it.shiftedCulinaryDay(0) != null
                }
                ?: "2000-01-01"
            val shownDate = displayDate ?: archiveDisplayDate(quotedDate)
            CatalogProductPhoto(
                reportName = photoStore,
                sourceText = photoStore,
                displayDate = shownDate,
                reportInstant = instants.instant(quotedDate) ?: return@mapNotNull null,
                photo = photo,
                report = ArchivedReport(name, photoStore, shownDate, 0L, quotedDate, null),
            )
        })
    }

    suspend fun productReports(session: Session, article: String, store: String?): List<CatalogReportEntry> =
        withContext(Dispatchers.IO) {
            val response = api.archiveProductRows(session, article, store)
            val organization = session.profile.organization
            verifyArchiveOrganization(response, organization)
            val rows = response.optJSONArray("rows") ?: invalidPlan()
            if (rows.length() > 10000) invalidPlan()
            (0 until rows.length()).map { index ->
                val row = rows.optJSONObject(index) ?: invalidPlan()
                verifyArchiveOrganization(row, organization)
                val rowStore = row.culinaryText("store_code") ?: invalidArchive()
                val name = row.culinaryText("file_name")?.takeIf(::isArchiveWorkbookName)
                    ?: invalidArchive()
                // Every row must carry the requested article and, when a store is given, that
                // store ignoring case. Any mismatch rejects the response.
                if (
                    row.culinaryText("Артикул") != article ||
                    store != null && !store.equals(rowStore, ignoreCase = true)
                ) {
                    invalidArchive()
                }
                CatalogReportEntry(
                    reportName = rowStore,
                    displayDate = row.culinaryText("report_date").orEmpty(),
                    workbookName = name,
                    manager = row.culinaryText("ФИО менеджера"),
                    exposure = row.archiveFact("Витрина").archiveShowcase(),
                    price = row.archiveFact("Ценник").archiveBinary(true),
                    stock = row.archiveFact("Наличие").archiveBinary(),
                    photo = row.culinaryText("Фото")?.let {
                        ArchivePhotoSource.catalog(it, endpoint)
                    },
                    permanentDates = catalogReportDates(row),
                )
            }.let { entries ->
                if (response.optInt("total", -1) != entries.size) invalidArchive()
                // A missing total reads as -1 and never matches, so the response must state its
                // row count. Entries are ordered by display date compared as text, with absent
                // dates last.
                entries.sortedByDescending { it.displayDate }
            }
        }

    // Collects the valid days from "_report_date" and up to 31 entries of "_report_dates".
    private fun catalogReportDates(row: JSONObject): Set<String> = buildSet {
        fun addDay(value: String?) {
            // Only the first ten characters are checked, so a timestamp contributes its day part.
            value?.take(10)?.takeIf { isIlliquidsDay(it) }?.let { add(it) }
        }
        addDay(row.culinaryText("_report_date"))
        // _report_dates may be an array or a JSON string holding one; a string that does not parse
        // is ignored.
        val dates = row.optJSONArray("_report_dates") ?: row.culinaryText("_report_dates")?.let {
            try {
                JSONArray(it)
            } catch (ignored: JSONException) {
                null
            }
        }
        if (dates != null) {
            // At most the first 31 entries are read, and non-string entries are skipped.
            for (position in 0 until minOf(31, dates.length())) {
                addDay(dates.opt(position) as? String)
            }
        }
    }

    suspend fun salesDynamicsChecks(
        session: Session,
        from: String,
        to: String,
        progress: suspend (Int, Int) -> Unit,
    ): List<SalesDynamicsCheck> = withContext(Dispatchers.IO) {
        val reports = reportsInRange(session, from, to)
        // Files are read one after another through the cached details. progress receives the count
        // done so far, starting at 1, and the total. A row without a check fails the whole result.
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

    suspend fun noSalesHistoryDay(
        session: Session,
        day: String,
        names: Map<String, String>,
    ): List<NoSalesArchiveStore> = withContext(Dispatchers.IO) {
        val reports = reportsInRange(session, day, day)
        val groups = linkedMapOf<String, MutableList<NoSalesArchivePosition>>()
        val fileTotals = linkedMapOf<String, Int>()
        readHistoryFiles(session, reports) { report, details ->
            fileTotals[report.store] = fileTotals.getOrDefault(report.store, 0) + details.total
            groups.getOrPut(report.store) { ArrayList() }.addAll(readNoSalesArchivePositions(report, details))
        }
        groups.map { (storeCode, positions) ->
            val uniquePositions = positions.associateBy { it.row.productId }.values.toList()
            val selected = fileTotals.getValue(storeCode)
            val sources = positions.filter { it.photoEligible }
            NoSalesArchiveStore(
                storeCode = storeCode,
                clusterName = names[storeCode.lowercase()] ?: storeCode,
                stats = ReportStoreStats(
                    selected = selected,
                    reviewed = selected,
                    mixed = positions.count { noSalesArchiveMatches(IlliquidsFilter.Mixed, it.row) },
                    printed = positions.count { noSalesArchiveMatches(IlliquidsFilter.Printing, it.row) },
                    absent = uniquePositions.count { noSalesArchiveMatches(IlliquidsFilter.Absent, it.row) },
                    attached = sources.count { it.row.photoUrl != null },
                    deleted = sources.count { it.row.photoUrl == null },
                ),
                positions = uniquePositions,
                sources = sources,
            )
        }.sortedBy { it.clusterName }
    }

    suspend fun noSalesHistoryPhotoRows(session: Session, day: String, store: String): List<NoSalesArchivePosition> =
        withContext(Dispatchers.IO) {
            // This goes through the cached details, without the declared-total check of
            // completeHistoryDetails.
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
        readHistoryFiles(session, reportsInRange(session, from, through, store)) { report, details ->
            restoredFiles[report] = details
            // States are keyed by report day, so several workbooks of the same day merge into one
            // entry.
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
                primaryReport = productPositions.map(NoSalesArchivePeriodState::report).minWith(compareBy(ArchivedReport::name)),
            )
        }.sortedByDescending { it.reportDate }
        val compatibleRows = days.asSequence().flatMap { it.positions.asSequence() }.filter { day ->
            day.position.row.newArrivalProductCode.isNullOrEmpty() && day.position.row.reportRequired
        }.groupBy { it.position.row.markerKey to it.position.row.productId }.values.map { group ->
            val newest = group.first()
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
        val matches = reportsInRange(session, day, day, store).mapNotNull { report ->
            val restoredFile = details(session, report)
            readNoSalesArchivePositions(report, restoredFile).firstOrNull { it.row.productId == article }
                ?.let { position -> ArchivePositionSnapshot(report, restoredFile, position) }
        }
        // The article may appear in at most one report of that day, and only the first matching
        // position of each report counts. No match returns null.
        if (matches.size > 1) invalidArchive()
        matches.singleOrNull()
    }

    private suspend fun readHistoryFiles(
        session: Session,
        reports: List<ArchivedReport>,
        accept: (ArchivedReport, ArchivedReportDetails) -> Unit,
    ) {
        coroutineScope {
            // All callers of this repository share historyTransfers, so at most four files
            // download at once. accept runs only after every download has finished, one report at
            // a time in list order, so callers can fill plain maps. A failed download cancels the
            // rest through coroutineScope.
            reports.map { report ->
                async { report to historyTransfers.withPermit { completeHistoryDetails(session, report) } }
            }.awaitAll().forEach { (report, restoredFile) ->
                accept(report, restoredFile)
            }
        }
    }

}
