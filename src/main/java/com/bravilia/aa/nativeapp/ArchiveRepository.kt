/*
 * Loads archived reports through the api, checks most responses against the session's
 * organization, and turns them into no-sales positions, per-store summaries, product photos and
 * report entries. Permission answers are saved per access scope in access, so offline calls and
 * failed requests can fall back to the last stored answer. Parsed archive files are memoized in
 * contents, guarded by lock, and expire after two minutes with at most 100 kept. revoke clears a
 * scope's entries and stores a denial. Day listings come from reportsInRange, which pages through
 * the listing and checks that the totals stay consistent.
 */
package com.bravilia.aa.nativeapp

import android.os.SystemClock
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class ArchiveRepository(
    database: SessionDatabase,
    internal val api: AuthApi,
    private val endpoint: String,
) {
    internal val access = database.archiveAccess()

    /**
     * When offline, only a stored true grants access, so a scope with no record is denied rather
     * than given the profile default. When online, the value starts at the profile default, is
     * overridden from the role's permissions, and is saved.
     */
    suspend fun mayOpen(session: Session, offline: Boolean): Boolean = withContext(Dispatchers.IO) {
        val fallback = session.profile.canViewArchiveByDefault
        val owner = scope(session)
        if (offline) return@withContext access.allowed(owner) == true
        var value = fallback
        try {
            val payload = api.archivePermissions(session)
            payload.verifyArchiveOrganization(session.profile.organization)
            value = when (val permissions = payload.opt("permissions")) {
                is JSONObject -> {
                    // For example, with role "manager" and
                    // {"manager":{"canViewFullAnalytics":false}}, the result is false. A missing
                    // role or a non-Boolean value keeps the fallback.
                    permissions.optJSONObject(session.profile.permissionsRole)?.opt("canViewFullAnalytics") as? Boolean ?: fallback
                }
                is JSONArray -> {
                    // An empty array means there are no overrides. A non-empty array is rejected.
                    if (permissions.length() != 0) invalidArchive()
                    fallback
                }
                else -> invalidArchive()
            }
            access.save(ArchiveAccess(owner, value))
        } catch (_: AuthException) {
            value = access.allowed(owner) ?: fallback
        } catch (_: IOException) {
            value = access.allowed(owner) ?: fallback
        } catch (_: JSONException) {
            value = access.allowed(owner) ?: fallback
        }
        value
    }

    suspend fun noSalesHistoryCheck(day: String, store: String, article: String, session: Session): ArchivePositionSnapshot<NoSalesArchivePosition>? = withContext(Dispatchers.IO) {
        // A valid day must sort before culinaryDay(), and the store and article must not be blank.
        if (!isIlliquidsDay(day) || day >= culinaryDay() || store.isBlank() || article.isBlank()) invalidArchive()
        if (store != session.profile.storeCode && !api.canViewOtherStores(session)) throw AuthException(AuthFailure.AccessDenied)
        val direct = api.archiveReportPosition(session, "op", day, store, article)
        // A direct response without "position" yields null at once, and the archive files are not
        // scanned.
        if (direct != null) {
            val item = direct.optJSONObject("position") ?: return@withContext null
            val position = compactNoSalesPosition(item, day, store)
            val historicalValues = item.optJSONObject("_historical_values") ?: JSONObject()
            return@withContext ArchivePositionSnapshot(position, historicalValues)
        }
        val references = reportsInRange(session, day, day, store)
        var result: NoSalesArchivePosition? = null
        var bestCheckedAt = ""
        val timeRegex = Regex("\\d{2}:\\d{2}(?::\\d{2})?")
        readHistoryFiles(session, references) { reference, details ->
            readNoSalesArchivePositions(reference, details).forEach { candidate ->
                if (candidate.row.productId == article) {
                    // Candidates are ranked by the last HH:mm or HH:mm:ss found in checkedAt,
                    // compared as text. For example, "09:15, 14:30:05" ranks as "14:30:05". Text
                    // with no time is compared whole. Because the test uses >=, a later candidate
                    // wins a tie.
                    val checkedAt = timeRegex.findAll(candidate.row.checkedAt.orEmpty()).lastOrNull()?.value ?: candidate.row.checkedAt.orEmpty()
                    if (result == null || checkedAt >= bestCheckedAt) {
                        result = candidate
                        bestCheckedAt = checkedAt
                    }
                }
            }
        }
        result?.let { ArchivePositionSnapshot(it) }
    }

    // Access-ordered cache of parsed archive files, keyed by access scope and report.
    private val contents = LinkedHashMap<Pair<String, ArchivedReport>, ArchiveContentMemo>(
        16,
        0.75f,
        true,
    )
    private val lock = Mutex()
    /**
     * Allows at most four concurrent permit holders.
     */
    internal val historyTransfers = Semaphore(4)

    suspend fun details(session: Session, report: ArchivedReport): ArchivedReportDetails = withContext(Dispatchers.IO) {
        val key = scope(session) to report
        // The lock is held across the network fetch, so concurrent details calls run one at a time
        // and a cache miss is fetched only once.
        lock.withLock {
            val now = SystemClock.elapsedRealtime()
            // Entries that are 120,000 ms old or older are purged on every call, before the
            // lookup.
            contents.entries.removeAll { now - it.value.storedAt >= 120_000L }
            // A hit in this access-ordered map moves the entry to the end.
            contents[key]?.let { return@withContext it.details }
            val details = archiveDetails(
                api.archiveDetails(session, report.name),
                session.profile.organization,
                report,
            )
            contents[key] = ArchiveContentMemo(SystemClock.elapsedRealtime(), details)
            // The first key is the least recently used one. Each call inserts at most one entry,
            // so removing one keeps the size at 100.
            if (contents.size > 100) contents.remove(contents.keys.first())
            details
        }
    }

    internal suspend fun reportsInRange(
        session: Session,
        from: String,
        through: String,
        store: String? = null,
    ): List<ArchivedReport> {
        // from and through are compared as strings.
        if (!isIlliquidsDay(from) || !isIlliquidsDay(through) || from > through) invalidArchive()
        val organization = session.profile.organization
        val filters = ArchiveFilters(store, from, through)
        var total: Int? = null
        var offset = 0
        var page = 1
        val seen = linkedMapOf<String, ArchivedReport>()
        while (true) {
            // Cancellation is checked before each page request.
            currentCoroutineContext().ensureActive()
            val response = api.archiveReportsPage(session, from, through, page, store)
            val listing = archivePage(response, organization, filters, page)
            val rows = response.optJSONArray("reports") ?: invalidArchive()
            // The response is rejected if total changes between pages, a page has more than 100
            // rows, the rows overrun total, or an empty page arrives before total is reached.
            // offset counts raw rows, not filtered reports.
            if (total != null && total != listing.total || rows.length() > 100 || offset + rows.length() > listing.total || rows.length() == 0 && offset < listing.total) {
                invalidArchive()
            }
            total = listing.total
            // A report name repeated on any page rejects the whole listing.
            listing.reports.forEach { found -> if (seen.put(found.name, found) != null) invalidArchive() }
            offset += rows.length()
            page += 1
            // For example, total 250 with pages of 100, 100 and 50 ends after page 3. A total of 0
            // returns an empty list after the first page.
            if (offset >= total) return seen.values.toList()
        }
    }

    suspend fun noSalesHistoryDates(session: Session): List<ReportHistoryDate> = withContext(Dispatchers.IO) {
        val response = api.archiveDates(session)
        response.verifyArchiveOrganization(session.profile.organization)
        val seen = HashSet<String>()
        val rows = response.optJSONArray("dates") ?: invalidPlan()
        // At most 10,000 rows are accepted. Each day must be valid and unique, and an optional
        // "date" must map back to the same day through reportIsoDate.
        if (rows.length() > 10000) invalidPlan()
        (0 until rows.length()).map { index ->
            val row = rows.optJSONObject(index) ?: invalidPlan()
            row.verifyArchiveOrganization(session.profile.organization)
            val day = row.culinaryText("date_sort")?.takeIf(::isIlliquidsDay) ?: invalidArchive()
            val count = row.opt("report_count")?.toString()?.toIntOrNull()
                ?.takeIf { it >= 0 }
                ?: invalidArchive()
            if (!seen.add(day)) invalidArchive()
            row.culinaryText("date")?.takeIf { reportIsoDate(it) != day }?.let { invalidArchive() }
            ReportHistoryDate(day, count)
        }.sortedByDescending { it.iso }
    }

    // Reads an archive file bypassing the cache and requires every declared row to be present.
    internal suspend fun completeHistoryDetails(session: Session, report: ArchivedReport): ArchivedReportDetails {
        val restoredFile = archiveDetails(
            api.archiveDetails(session, report.name),
            session.profile.organization,
            report,
        )
        // This read skips the cache, so the check always applies to a fresh download.
        if (restoredFile.total != restoredFile.rows.size) invalidArchive()
        return restoredFile
    }

    suspend fun revoke(session: Session) {
        val scope = scope(session)
        // The cache is purged under the lock first. Saving false then makes later offline mayOpen
        // calls deny this scope.
        lock.withLock { contents.keys.removeAll { it.first == scope } }
        access.save(ArchiveAccess(scope, false))
    }

    internal fun scope(session: Session) = culinaryScope(endpoint, session, true)

    // Optional parts of a listing: transient failures yield null, lost access is rethrown.
    internal suspend fun <T> listPart(read: suspend () -> T): T? = try {
        read()
    } catch (failure: AuthException) {
        if (failure.reason == AuthFailure.AccessDenied ||
            failure.reason == AuthFailure.InvalidCredentials
        ) {
            throw failure
        }
        null
    } catch (ignored: IOException) {
        null
    } catch (ignored: JSONException) {
        null
    }

    suspend fun productPhotos(session: Session, article: String, store: String?): List<CatalogProductPhoto> = withContext(Dispatchers.IO) {
        val response = api.archiveProductPhotos(session, article)
        val organization = session.profile.organization
        response.verifyArchiveOrganization(organization)
        val instants = NoSalesTimestampParser()
        val rows = response.optJSONArray("photos") ?: invalidPlan()
        // Rows here are skipped through mapNotNull rather than rejected: rows missing a field,
        // rows with "Кластеры" (matched ignoring case), and rows from other stores when store is
        // given.
        if (rows.length() > 5000) invalidPlan()
        (0 until rows.length()).mapNotNull { index ->
            val row = rows.optJSONObject(index) ?: invalidPlan()
            row.verifyArchiveOrganization(organization)
            val photoStore = row.culinaryText("store_code") ?: return@mapNotNull null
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
                store = photoStore,
                title = photoStore,
                dateLabel = shownDate,
                timestamp = instants.instant(quotedDate) ?: return@mapNotNull null,
                source = photo,
                report = ArchivedReport(name, photoStore, shownDate, 0L, quotedDate, null),
            )
        }.orderedCatalogPhotos()
    }

    suspend fun productReports(session: Session, article: String, store: String?): List<CatalogReportEntry> =
        withContext(Dispatchers.IO) {
            val response = api.archiveProductRows(session, article, store)
            val organization = session.profile.organization
            response.verifyArchiveOrganization(organization)
            val rows = response.optJSONArray("rows") ?: invalidPlan()
            if (rows.length() > 10000) invalidPlan()
            (0 until rows.length()).map { index ->
                val row = rows.optJSONObject(index) ?: invalidPlan()
                row.verifyArchiveOrganization(organization)
                val rowStore = row.culinaryText("store_code") ?: invalidArchive()
                val name = row.culinaryText("file_name")?.takeIf(::isArchiveWorkbookName)
                    ?: invalidArchive()
                // Unlike productPhotos, a row with the wrong article or store rejects the whole
                // response.
                if (
                    row.culinaryText("Артикул") != article ||
                    store != null && !store.equals(rowStore, ignoreCase = true)
                ) {
                    invalidArchive()
                }
                CatalogReportEntry(
                    store = rowStore,
                    date = row.culinaryText("report_date").orEmpty(),
                    fileName = name,
                    manager = row.culinaryText("ФИО менеджера"),
                    showcase = row.archiveFact("Витрина").archiveShowcase(),
                    priceTag = row.archiveFact("Ценник").archiveBinary(true),
                    available = row.archiveFact("Наличие").archiveBinary(),
                    photo = row.culinaryText("Фото")?.let {
                        ArchivePhotoSource.catalog(it, endpoint)
                    },
                    checkDates = catalogReportDates(row),
                )
            }.let { entries ->
                if (response.optInt("total", -1) != entries.size) invalidArchive()
                entries.sortedByDescending { it.date }
            }
        }

    // Collects the valid days from "_report_date" and up to 31 entries of "_report_dates".
    private fun catalogReportDates(row: JSONObject): Set<String> = buildSet {
        fun addDay(value: String?) {
            // Only the first ten characters are kept, so a value with a time part still counts
            // when its date prefix is valid.
            value?.take(10)?.takeIf { isIlliquidsDay(it) }?.let { add(it) }
        }
        addDay(row.culinaryText("_report_date"))
        // The list may arrive as a JSON array or as a string holding one. A string that does not
        // parse is ignored.
        val dates = row.optJSONArray("_report_dates") ?: row.culinaryText("_report_dates")?.let {
            try {
                JSONArray(it)
            } catch (ignored: JSONException) {
                null
            }
        }
        if (dates != null) {
            for (position in 0 until minOf(31, dates.length())) {
                addDay(dates.opt(position) as? String)
            }
        }
    }

    suspend fun noSalesHistoryDay(
        session: Session,
        day: String,
        names: Map<String, String>,
    ): List<NoSalesArchiveStore> = withContext(Dispatchers.IO) {
        // Every report of that day is read, across all stores.
        val reports = reportsInRange(session, day, day)
        val groups = linkedMapOf<String, MutableList<NoSalesArchivePosition>>()
        val fileTotals = linkedMapOf<String, Int>()
        readHistoryFiles(session, reports) { report, details ->
            fileTotals[report.store] = fileTotals.getOrDefault(report.store, 0) + details.total
            groups.getOrPut(report.store) { ArrayList() }.addAll(readNoSalesArchivePositions(report, details))
        }
        groups.map { (storeCode, positions) ->
            val uniquePositions = positions.associateBy { it.row.productId }.values.toList()
            // The stats set total and checked to the same declared sum. mixed and printing count
            // all positions, including repeats, while absent counts unique positions only.
            val selected = fileTotals.getValue(storeCode)
            val sources = positions.filter { it.photoEligible }
            NoSalesArchiveStore(
                code = storeCode,
                title = names[storeCode.lowercase()] ?: storeCode,
                stats = ReportStoreStats(
                    total = selected,
                    checked = selected,
                    mixed = positions.count { noSalesArchiveMatches(IlliquidsFilter.Mixed, it.row) },
                    printing = positions.count { noSalesArchiveMatches(IlliquidsFilter.Printing, it.row) },
                    absent = uniquePositions.count { noSalesArchiveMatches(IlliquidsFilter.Absent, it.row) },
                    withPhoto = sources.count { it.row.photoUrl != null },
                    withoutPhoto = sources.count { it.row.photoUrl == null },
                ),
                positions = uniquePositions,
                photoRows = sources,
            )
        }.sortedBy { it.title }
    }
}
