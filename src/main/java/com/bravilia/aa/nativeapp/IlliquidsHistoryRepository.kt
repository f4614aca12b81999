/*
 * Reads past illiquids check reports through AuthApi and checks every payload before building
 * report models from it. dates lists past report days, day joins one day's store summary with its
 * positions and cross-checks the counts, and period fetches each day in a range three at a time
 * and groups the checks into per-store, per-article timelines. check and inspect look up a single
 * position; inspect first tries the compact archive call. day, period and fetchCheck narrow users
 * to one store through allowedStore, and any malformed, duplicate or out-of-scope row goes to
 * invalidPlan or invalidIlliquidsHistory instead of producing a result.
 */
package com.bravilia.aa.nativeapp

import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * endpoint is used only together with the session to build the culinaryScope that
 * IlliquidsCheck.fromWire needs.
 */
internal class IlliquidsHistoryRepository(
    private val api: AuthApi,
    private val directory: StoreSnapshotRepository,
    private val endpoint: String
) {
    /**
     * Keeps only days that compare below culinaryDay() as strings, so today and later are dropped,
     * and returns them newest first.
     */
    suspend fun dates(session: Session): List<ReportHistoryDate> = withContext(Dispatchers.IO) {
        val payload = api.illiquidsHistory(session).verifyHistoryOrganization(session)
        val today = culinaryDay()
        val seen = HashSet<String>()
        val rows = payload.optJSONArray("dates") ?: invalidPlan()
        // Caps the list at 10,000 rows before any row is parsed.
        if (rows.length() > 10_000) invalidPlan()
        (0 until rows.length()).map { index ->
            val row = rows.optJSONObject(index) ?: invalidPlan()
            row.verifyHistoryOrganization(session)
            val day = row.historyText("report_date") ?: invalidIlliquidsHistory()
            // seen.add returns false for a day already listed, so a repeated report_date is
            // rejected, not merged.
            if (!day.isIlliquidsDay() || !seen.add(day)) invalidIlliquidsHistory()
            ReportHistoryDate(day, row.historyCount("checked_count"))
        }.filter { it.iso < today }.sortedByDescending { it.iso }
    }

    suspend fun day(session: Session, day: String): IlliquidsHistoryDay = withContext(Dispatchers.IO) {
        // Only a valid day strictly before today is accepted.
        if (!day.isIlliquidsDay() || day >= culinaryDay()) invalidIlliquidsHistory()
        val scoped = allowedStore(session)
        // The summary request and the positions request run in parallel, and both payloads must
        // pass the organization check.
        val (storesPayload, checksPayload) = coroutineScope {
            val stores = async { api.illiquidsHistory(session, day) }
            val checks = async { api.illiquidsHistory(session, day, positions = true) }
            stores.await().verifyHistoryOrganization(session) to
                checks.await().verifyHistoryOrganization(session)
        }
        if (storesPayload.historyText("report_date") != day) invalidIlliquidsHistory()
        // Codes are lowercased on both sides, so title lookup ignores case; an unknown code falls
        // back to the code itself.
        val storeNames = directory.directory(session).associate {
            it.code.lowercase(Locale.ROOT) to it.title
        }
        val codes = HashSet<String>()
        val stores = (storesPayload.optJSONArray("stores") ?: invalidPlan()).run {
            if (length() > 10_000) invalidPlan()
            (0 until length()).map { index ->
                val row = optJSONObject(index) ?: invalidPlan()
                row.verifyHistoryOrganization(session)
                val code = row.historyText("store_code") ?: invalidIlliquidsHistory()
                // && binds tighter than ||, so this rejects a repeated code or, when the user is
                // scoped, any code other than their own.
                if (!codes.add(code) || scoped != null && scoped != code) invalidIlliquidsHistory()
                val checked = row.historyCount("checked_count")
                val withPhoto = row.historyCount("with_photo_count")
                val noPhoto = row.historyCount("no_photo_count")
                // With checked 10 and withPhoto 7, noPhoto may be at most 3; a value of 4 is
                // rejected.
                if (withPhoto > checked || noPhoto > checked - withPhoto) invalidIlliquidsHistory()
                IlliquidsHistoryStore(
                    code = code,
                    title = storeNames[code.lowercase(Locale.ROOT)] ?: code,
                    checked = checked,
                    withPhoto = withPhoto,
                    withoutPhoto = noPhoto
                )
            }.sortedBy { it.title }
        }
        // requestStore is null here, so the positions payload must carry no store_code, while
        // restricted still limits each row's store.
        val checks = readPositions(checksPayload, session, day, requestStore = null, restricted = scoped)
        if (checks.any { it.store !in codes }) invalidIlliquidsHistory()
        // Per-store totals must agree with the listed positions
        val checksByStore = checks.groupingBy { it.store }.eachCount()
        // The elvis operator applies before !=, so a store with no positions must report checked
        // 0; a store claiming 3 but listing 2 positions is rejected.
        if (stores.any { checksByStore[it.code] ?: 0 != it.checked }) invalidIlliquidsHistory()
        IlliquidsHistoryDay(stores = stores, positions = checks)
    }

    suspend fun period(
        session: Session,
        from: String,
        through: String,
        store: String?
    ): IlliquidsHistoryPeriod = withContext(Dispatchers.IO) {
        if (!from.isIlliquidsDay() || !through.isIlliquidsDay() || through >= culinaryDay()) {
            invalidIlliquidsHistory()
        }
        // A reversed range is not an error; it yields an empty period.
        if (from > through) return@withContext IlliquidsHistoryPeriod(through, emptyList())
        val restriction = allowedStore(session)
        if (restriction != null && store != null && restriction != store) invalidIlliquidsHistory()
        // from is always fetched, even when dates did not list it as a report day; the list is
        // then deduplicated and sorted.
        val dates = dates(session).map { it.iso }.filter { it in from..through }.let { days ->
            (days + from).distinct().sorted()
        }
        val rows = ArrayList<IlliquidsCheck>()
        // Each chunk of up to three days must finish before the next starts, and results are
        // appended in day order.
        for (group in dates.chunked(3)) coroutineScope {
            group.map { day ->
                async {
                    api.illiquidsHistory(
                        session,
                        day,
                        positions = true,
                        store = store
                    ).let { readPositions(it, session, day, store, restriction) }
                }
            }.forEach { rows.addAll(it.await()) }
        }
        // Rows are grouped by store and article, and each timeline is sorted by day.
        val timelines = rows.groupBy { it.store to it.article }
            .map { (_, entries) -> IlliquidsHistoryTimeline(entries.sortedBy { it.day }) }
        IlliquidsHistoryPeriod(through, timelines)
    }

    suspend fun check(
        session: Session,
        day: String,
        store: String,
        article: String
    ): IlliquidsCheck? = fetchCheck(session, day, store, article, compactEnabled = false)?.check

    suspend fun inspect(
        session: Session,
        day: String,
        store: String,
        article: String
    ): ArchivePositionSnapshot<IlliquidsCheck>? =
        fetchCheck(session, day, store, article, compactEnabled = true)

    private suspend fun fetchCheck(
        session: Session,
        day: String,
        store: String,
        article: String,
        compactEnabled: Boolean
    ): ArchivePositionSnapshot<IlliquidsCheck>? = withContext(Dispatchers.IO) {
        if (
            !day.isIlliquidsDay() ||
            day >= culinaryDay() ||
            store.isBlank() ||
            article.isBlank()
        ) {
            invalidIlliquidsHistory()
        }
        val scoped = allowedStore(session)
        if (scoped != null && scoped != store) invalidIlliquidsHistory()
        if (compactEnabled) {
            // A null archive response falls through to the full history fetch below, but a row
            // without a position returns null without that fallback.
            api.archiveReportPosition(session, "illiquids", day, store, article)?.let { row ->
                val position = row.optJSONObject("position") ?: return@withContext null
                val check = IlliquidsCheck.fromWire(culinaryScope(endpoint, session), position)
                    .copy(store = store)
                // org.json removes the key when put is given null, so network_ssr appears only
                // when the position carries it.
                val historical = position.optJSONObject("_historical_values") ?: JSONObject()
                historical.put("network_ssr", position.opt("network_ssr"))
                return@withContext ArchivePositionSnapshot(check, historical)
            }
        }
        // Fallback: loads every checked position for the store on that day and returns the first
        // with the matching article, or null.
        val payload = api.illiquidsHistory(session, day, positions = true, store = store)
        readPositions(payload, session, day, store, scoped)
            .firstOrNull { it.article == article }
            ?.let { check ->
                ArchivePositionSnapshot(
                    check,
                    check.networkSsr?.let { JSONObject().put("network_ssr", it) }
                )
            }
    }

    private suspend fun allowedStore(session: Session): String? {
        // Admins and users allowed to view other stores get null, meaning no restriction; everyone
        // else must have a storeCode.
        if (session.profile.role == "admin") return null
        if (api.canViewOtherStores(session)) return null
        return session.profile.storeCode ?: invalidIlliquidsHistory()
    }

    private fun readPositions(
        payload: JSONObject,
        session: Session,
        day: String?,
        requestStore: String?,
        restricted: String?
    ): List<IlliquidsCheck> {
        payload.verifyHistoryOrganization(session)
        // The payload must echo the requested day and store; a null requestStore requires
        // store_code to be absent.
        if (
            payload.historyText("report_date") != day ||
            payload.historyText("store_code") != requestStore
        ) {
            invalidIlliquidsHistory()
        }
        // An explicit request store takes priority over the user's restriction.
        val allowedStore = requestStore ?: restricted
        val scope = culinaryScope(endpoint, session)
        val rows = payload.optJSONArray("positions") ?: invalidPlan()
        if (rows.length() > 50_000) invalidPlan()
        val seen = HashSet<Pair<String, String>>()
        return (0 until rows.length()).map { index ->
            val row = rows.optJSONObject(index) ?: invalidPlan()
            row.verifyHistoryOrganization(session)
            val check = IlliquidsCheck.fromWire(scope, row)
            // Each row must be for this day and the allowed store, be checked, name a manager, and
            // be the only row for its store and article.
            if (
                check.day != day ||
                allowedStore != null && check.store != allowedStore ||
                !check.checked ||
                check.manager.isNullOrBlank() ||
                !seen.add(check.store to check.article)
            ) {
                invalidIlliquidsHistory()
            }
            check
        }
    }
}
