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

    suspend fun mayOpen(session: Session, offline: Boolean): Boolean = withContext(Dispatchers.IO) {
        val fallback = session.profile.canViewArchiveByDefault
        val owner = scope(session)
        // Offline mode trusts only a cached grant: with no cached value it denies, not the profile
        // default.
        if (offline) return@withContext access.allowed(owner) == true
        var value = fallback
        try {
            val payload = api.archivePermissions(session)
            payload.verifyArchiveOrganization(session.profile.organization)
            // An empty JSON array means no role permissions and keeps the default. A non-empty
            // array or any other type is rejected.
            value = when (val permissions = payload.opt("permissions")) {
                is JSONObject -> {
                    permissions.optJSONObject(session.profile.permissionsRole)?.opt("canViewFullAnalytics") as? Boolean ?: fallback
                }
                is JSONArray -> {
                    if (permissions.length() != 0) invalidArchive()
                    fallback
                }
                else -> invalidArchive()
            }
            // Only a fully parsed answer is cached, so failed fetches never overwrite it.
            access.save(ArchiveAccess(owner, value))
        } catch (_: AuthException) {
            // On failure, prefer the last cached answer over the profile default.
            value = access.allowed(owner) ?: fallback
        } catch (_: IOException) {
            value = access.allowed(owner) ?: fallback
        } catch (_: JSONException) {
            value = access.allowed(owner) ?: fallback
        }
        value
    }

    suspend fun noSalesHistoryCheck(day: String, store: String, article: String, session: Session): ArchivePositionSnapshot<NoSalesArchivePosition>? = withContext(Dispatchers.IO) {
        // Days are compared as strings, so the day must precede culinaryDay() in string order.
        if (!isIlliquidsDay(day) || day >= culinaryDay() || store.isBlank() || article.isBlank()) invalidArchive()
        if (store != session.profile.storeCode && !api.canViewOtherStores(session)) throw AuthException(AuthFailure.AccessDenied)
        val direct = api.archiveReportPosition(session, "op", day, store, article)
        // A direct hit without "position" returns null and skips the history scan.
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
                    // The last time in the text wins, e.g. "09:15 / 17:40:05" gives "17:40:05".
                    val checkedAt = timeRegex.findAll(candidate.row.checkedAt.orEmpty()).lastOrNull()?.value ?: candidate.row.checkedAt.orEmpty()
                    // With >=, a later candidate with an equal time replaces the earlier one.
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
    /**
     * Guards contents; every read and write of the cache goes through it.
     */
    private val lock = Mutex()
    internal val historyTransfers = Semaphore(4)

    suspend fun details(session: Session, report: ArchivedReport): ArchivedReportDetails = withContext(Dispatchers.IO) {
        val key = scope(session) to report
        // The lock is held across the network fetch, so concurrent calls run one at a time. A
        // second caller for the same key finds the first caller's result instead of fetching
        // again.
        lock.withLock {
            val now = SystemClock.elapsedRealtime()
            // Entries expire 120_000 ms (two minutes) after they were stored, whether or not they
            // were read since. The sweep runs on every call.
            contents.entries.removeAll { now - it.value.storedAt >= 120_000L }
            contents[key]?.let { return@withContext it.details }
            val details = archiveDetails(
                api.archiveDetails(session, report.name),
                session.profile.organization,
                report,
            )
            // The timestamp is taken after the fetch, so a slow download does not shorten the
            // entry's lifetime.
            contents[key] = ArchiveContentMemo(SystemClock.elapsedRealtime(), details)
            // With access ordering, the first key is the least recently read or written entry, so
            // at most 100 files stay cached and the stalest goes first. The hit lookup above also
            // moves an entry to the end.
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
        // Both ends must be valid days, and from may not come after through in a plain string
        // comparison. A single day passes the same value twice.
        if (!isIlliquidsDay(from) || !isIlliquidsDay(through) || from > through) invalidArchive()
        val organization = session.profile.organization
        val filters = ArchiveFilters(store, from, through)
        var total: Int? = null
        var offset = 0
        var page = 1
        val seen = linkedMapOf<String, ArchivedReport>()
        while (true) {
            currentCoroutineContext().ensureActive()
            val response = api.archiveReportsPage(session, from, through, page, store)
            val listing = archivePage(response, organization, filters, page)
            val rows = response.optJSONArray("reports") ?: invalidArchive()
            // Total must not change between pages, a page holds at most 100 rows, and rows may not
            // run past the total. An empty page before the total is reached fails instead of
            // looping forever. For example, a total of 250 reads pages of 100, 100 and 50.
            if (total != null && total != listing.total || rows.length() > 100 || offset + rows.length() > listing.total || rows.length() == 0 && offset < listing.total) {
                invalidArchive()
            }
            total = listing.total
            // A report name already seen on an earlier page fails the whole read.
            listing.reports.forEach { found -> if (seen.put(found.name, found) != null) invalidArchive() }
            offset += rows.length()
            page += 1
            // A total of 0 returns an empty list after the first page.
            if (offset >= total) return seen.values.toList()
        }
    }

    suspend fun noSalesHistoryDates(session: Session): List<ReportHistoryDate> = withContext(Dispatchers.IO) {
        val response = api.archiveDates(session)
        response.verifyArchiveOrganization(session.profile.organization)
        val seen = HashSet<String>()
        val rows = response.optJSONArray("dates") ?: invalidPlan()
        if (rows.length() > 10000) invalidPlan()
        (0 until rows.length()).map { index ->
            val row = rows.optJSONObject(index) ?: invalidPlan()
            row.verifyArchiveOrganization(session.profile.organization)
            val day = row.culinaryText("date_sort")?.takeIf(::isIlliquidsDay) ?: invalidArchive()
            // report_count may be a number or numeric text and must be non-negative.
            val count = row.opt("report_count")?.toString()?.toIntOrNull()
                ?.takeIf { it >= 0 }
                ?: invalidArchive()
            // Each day may appear only once, and a display date, when present, must convert to the
            // same day.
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
        if (restoredFile.total != restoredFile.rows.size) invalidArchive()
        return restoredFile
    }

    suspend fun revoke(session: Session) {
        val scope = scope(session)
        // Cached files of this scope are dropped before access is stored as closed.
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
}
