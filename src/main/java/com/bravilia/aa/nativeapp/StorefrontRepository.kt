package com.bravilia.aa.nativeapp

import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * Storefront directory, reports and local versions of one server, cached per principal (scope)
 * in the storefront tables; the Flutter app's saved directory stands in when nothing else has one.
 */
class StorefrontRepository(
    internal val database: SessionDatabase,
    internal val api: AuthApi,
    internal val endpoint: String,
    private val flutter: FlutterStorefrontReports,
) {
    internal val dao = database.storefronts()

    /** The cached value decoded, or null when there is none or it no longer decodes. */
    internal fun <T> readCache(decode: (CachedStorefront?) -> T?, cached: CachedStorefront?): T? =
        try {
            decode(cached)
        } catch (_: JSONException) {
            null
        } catch (_: IOException) {
            null
        }

    /** Each entry with the summary of its newest locally saved version laid over it when newer. */
    internal suspend fun withLocalSummaries(scope: String, store: String, entries: List<StorefrontEntry>): List<StorefrontEntry> {
        // newestVersions orders by front, newest first: the first row of each front is its newest.
        val newest = dao.newestVersions(scope, store).groupBy { it.front }.mapValues { it.value.first() }
        return entries.map { entry ->
            val version = newest[entry.id] ?: return@map entry
            val report = try {
                parseReportRow(JSONObject(version.payload), store, entry.id, endpoint, allowMigratedPhotos = true).first
            } catch (_: IOException) {
                return@map entry
            } catch (_: JSONException) {
                return@map entry
            }
            StorefrontLiveSummary(
                id = entry.id,
                store = store,
                articles = report.items.size,
                faces = report.items.sumOf { it.faces },
                revenue = null,
                hasPhoto = report.photos.isNotEmpty(),
                recordedAt = report.timestamp,
                author = report.author,
            ).applyTo(entry)
        }
    }

    /** The store's directory as the Flutter app saved it, or null when it can't be taken over. */
    internal suspend fun recoveredDirectory(session: Session, scope: String, store: String): List<StorefrontEntry>? {
        val saved = flutter.recoveredDirectory(session, store) ?: return null
        val entries = try {
            parseList(saved, store).first
        } catch (_: IOException) {
            return null
        }
        return withLocalSummaries(scope, store, entries)
    }
}
