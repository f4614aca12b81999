package com.bravilia.aa.nativeapp

import java.io.IOException

import kotlinx.coroutines.Dispatchers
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
        val fallback = session.profile.canViewArchiveByDefault
        val owner = scope(session)
        // Offline mode trusts only a cached grant: with no cached value it denies, not the profile
        // default.
        if (offline) return@withContext access.allowed(owner) == true
        var value = fallback
        try {
            val payload = api.archivePermissions(session)
            verifyArchiveOrganization(payload, session.profile.organization)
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

}
