package com.bravilia.aa.nativeapp

import java.io.IOException
import java.util.Date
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

    /**
     * The store's storefront directory. Offline, or when a cached copy exists and no fresh one is
     * forced, the cache answers (marked fromCache when online, so the caller can ask again with
     * force); the Flutter app's directory stands in when there is no cache.
     */
    suspend fun list(session: Session, store: String, offline: Boolean, force: Boolean): StorefrontRead<List<StorefrontEntry>?> {
        val scope = culinaryScope(endpoint, session)
        val decode: (CachedStorefront?) -> List<StorefrontEntry>? = { cached ->
            cached?.let { parseList(JSONObject(it.payload), store).first }
        }
        val cached = cachedOrNull(scope, store, "", "latest", decode)
        if (offline || !force && cached != null) {
            if (cached != null) return StorefrontRead(withLocalSummaries(scope, store, cached), offline = offline, fromCache = !offline)
            val recovered = recoveredDirectory(session, scope, store)
            return StorefrontRead(recovered, offline = offline, recoveredFromFlutter = recovered != null)
        }
        return read(scope, store, "", offline = { StorefrontRead(cached ?: recoveredDirectory(session, scope, store), offline = true) }) {
            val entries = readResult(
                { old: List<StorefrontEntry>?, fresh: List<StorefrontEntry> -> preserveNewerStorefrontSummaries(old.orEmpty(), fresh, store) },
                parseList(api.storefrontList(session, store), store), this, scope, store, "", "latest", decode,
            )
            StorefrontRead<List<StorefrontEntry>?>(withLocalSummaries(scope, store, entries))
        }
    }

    /** A storefront's latest report; [cacheFallback] lets the cached copy answer when the server can't. */
    suspend fun report(session: Session, store: String, front: String, offline: Boolean, cacheFallback: Boolean = true): StorefrontRead<StorefrontReportPage?> {
        val scope = culinaryScope(endpoint, session)
        val decode: (CachedStorefront?) -> StorefrontReportPage? = { cached ->
            cached?.let { parseReport(JSONObject(it.payload), store, front, endpoint).first }
        }
        val fallback: suspend () -> StorefrontRead<StorefrontReportPage?> = { StorefrontRead(if (cacheFallback) cachedOrNull(scope, store, front, "report", decode) else null, offline = true) }
        if (offline) return fallback()
        return read(scope, store, front, fallback) {
            StorefrontRead<StorefrontReportPage?>(
                readResult(null, parseReport(api.storefrontReport(session, store, front), store, front, endpoint), this, scope, store, front, "report", decode)
            )
        }
    }

    /** A storefront's report history, newest first. */
    suspend fun history(session: Session, store: String, front: String, offline: Boolean): StorefrontRead<List<StorefrontReport>?> {
        val scope = culinaryScope(endpoint, session)
        val decode: (CachedStorefront?) -> List<StorefrontReport>? = { cached ->
            cached?.let { parseHistory(JSONObject(it.payload), store, front, endpoint).first }
        }
        val fallback: suspend () -> StorefrontRead<List<StorefrontReport>?> = { StorefrontRead(cachedOrNull(scope, store, front, "history", decode), offline = true) }
        if (offline) return fallback()
        return read(scope, store, front, fallback) {
            StorefrontRead<List<StorefrontReport>?>(
                readResult(null, parseHistory(api.storefrontReport(session, store, front, history = true), store, front, endpoint), this, scope, store, front, "history", decode)
            )
        }
    }

    /** Photos of a storefront still waiting to be sent, oldest first. */
    suspend fun pendingPhotos(session: Session, store: String, front: String): List<StorefrontPendingPhoto> =
        dao.pendingPhotos(culinaryScope(endpoint, session), store, front)

    /** Queues taken photos (by file id) for a storefront; a denied storefront takes none. */
    suspend fun queuePhotos(session: Session, store: String, entry: StorefrontEntry, oldPhotos: List<String>, ids: List<String>) {
        val scope = culinaryScope(endpoint, session)
        if (dao.hasDenial(scope, store, entry.id)) throw AuthException(AuthFailure.AccessDenied)
        val capturedAt = storefrontTimestamp(Date())
        dao.addPhotos(ids.map { StorefrontPendingPhoto(scope, store, entry.id, it, entry.name, capturedAt) })
    }

    /** A scanned catalog product as a storefront row, with its assortment state in the store. */
    suspend fun scannedProduct(session: Session, storeId: String, frontId: String, product: CatalogProduct): StorefrontItem? {
        val scope = culinaryScope(endpoint, session)
        if (dao.hasDenial(scope, storeId, frontId)) return null
        val state = dao.assortmentState(scope, storeId, product.id)
        return StorefrontItem(product.id, product.name, product.barcode, 1L, product.basePrice ?: 0.0, state?.status, state?.cluster)
    }

    private suspend fun <T> cachedOrNull(scope: String, store: String, front: String, kind: String, decode: (CachedStorefront?) -> T?): T? =
        if (dao.hasDenial(scope, store, front)) null else readCache(decode, dao.read(scope, store, front, kind))

    /** A server read: a refusal records the denial, an unreachable or garbled answer falls back. */
    private suspend fun <T> read(scope: String, store: String, front: String, offline: suspend () -> StorefrontRead<T?>, fetch: suspend () -> StorefrontRead<T?>): StorefrontRead<T?> =
        try {
            fetch()
        } catch (error: AuthException) {
            if (error.reason == AuthFailure.AccessDenied) {
                denyStorefront(scope, store, front)
                StorefrontRead(null, denied = true)
            } else offline()
        } catch (_: IOException) {
            offline()
        } catch (_: JSONException) {
            offline()
        }
}

/** The message a storefront read shows: refused, nothing to show, or shown from the device while offline. */
internal fun storefrontMessage(read: StorefrontRead<*>): Int? = when {
    read.denied -> R.string.access_denied
    read.value == null -> R.string.storefront_unavailable
    read.offline -> R.string.offline
    else -> null
}
