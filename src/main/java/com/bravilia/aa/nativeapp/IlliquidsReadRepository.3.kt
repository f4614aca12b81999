package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

class IlliquidsReadRepository(
    private val database: SessionDatabase,
    private val api: AuthApi,
    private val stores: StoreSnapshotRepository,
    private val catalog: ProductCatalog,
    private val endpoint: String,
    private val cache: File,
) {
    /**
     * Serialises refreshes so the revision snapshot and the check rewrite never interleave.
     */
    private val lock = Mutex()
    private val dao = database.illiquids()

    suspend fun refresh(session: Session, checksOnly: Boolean): CatalogSyncResult = lock.withLock {
        val scope = culinaryScope(endpoint, session)
        try {
            val (rights, allowed) = readRights(scope, session) ?: return@withLock CatalogSyncResult.AccessDenied
            val own = session.profile.storeCode.takeUnless { rights.acrossStores }
            if (!checksOnly) stores.refreshDirectory(session)
            // Revisions cached before this refresh are read first, so that local rows already
            // present in that cache are later dropped rather than retained.
            val previousRevisions = dao.checks(scope).mapNotNull(IlliquidsCheck::revision).toSet()
            val snapshot = api.illiquidsSnapshot(session)
            val reportDate = snapshot.illiquidsText("report_date")?.takeIf(::isIlliquidsDay)
                ?: throw IOException("Missing illiquids snapshot day")
            val storeArray = snapshot.optJSONArray("stores") ?: throw IOException("Missing illiquids stores")
            val snapshotStores = LinkedHashSet<String>()
            for (index in 0 until storeArray.length()) {
                val store = storeArray.opt(index) as? String
                // Coverage is stored joined by the unit separator, so a store name containing it
                // would split into wrong entries.
                if (store.isNullOrBlank() || store.contains('\u001f')) throw IOException("Invalid illiquids store")
                snapshotStores.add(store)
            }
            // Without cross-store rights only the user's own store may appear; any other store
            // ends up as AccessDenied and revokes access.
            if (own != null && snapshotStores.any { it != own }) throw AuthException(AuthFailure.AccessDenied)
            // Every remote check must belong to a covered store and must not postdate the snapshot day.
            val remoteChecks = snapshot.optJSONArray("items")?.let { array ->
                List(array.length()) { index ->
                    val check = IlliquidsCheck.fromWire(
                        scope,
                        array.optJSONObject(index) ?: throw IOException("Invalid illiquids check"),
                    )
                    if (check.store !in snapshotStores) throw AuthException(AuthFailure.AccessDenied)
                    if (check.day > reportDate) throw IOException("Illiquids check is newer than the snapshot")
                    check
                }
            } ?: throw IOException("Missing illiquids checks")
            database.withTransaction {
                // Local rows of covered stores whose revision the previous cache did not hold are kept;
                // remote checks win on the same store, article and day.
                val access = dao.access(scope)
                // Read before clearChecks in the same transaction, so the rows to keep survive the
                // wipe.
                val retained = dao.checks(scope).filter { row ->
                    row.store in snapshotStores && row.revision != null && row.revision !in previousRevisions
                }
                dao.clearChecks(scope)
                dao.insertChecks(
                    (remoteChecks + retained)
                        .associateBy { Triple(it.store, it.article, it.day) }
                        .values
                        .toList(),
                )
                // Coverage is a unit-separator delimited store list, also wrapped in separators for matching.
                val snapshotCoverage = snapshotStores.joinToString("\u001f")
                // Stores A and B become "A", separator, "B", saved with a separator on each side
                // so every store, first and last included, matches as separator-name-separator.
                dao.restrictCoverage(scope, "\u001f$snapshotCoverage\u001f")
                dao.saveAccess(
                    IlliquidsAccess(
                        accountScope = scope,
                        acrossStores = rights.acrossStores,
                        indexed = access != null && access.indexed,
                        stores = snapshotCoverage,
                        canEdit = rights.canEdit,
                        averagedPrice = access?.averagedPrice,
                    ),
                )
            }
            if (checksOnly) return@withLock CatalogSyncResult.Updated
            val salePriceVisible = "sale_price" in allowed
            val ssrVisible = "ssr" in allowed
            val statusVisible = "status" in allowed
            // Hidden fields are cleared even if the catalog is importing and the run stops below.
            database.withTransaction {
                if (!salePriceVisible) dao.clearSalePrices(scope)
                if (!ssrVisible) dao.clearSsr(scope)
                if (!statusVisible) dao.clearStatuses(scope)
            }
            val state = api.catalogGeneration(session)
            if (state.importing) return@withLock CatalogSyncResult.Importing
            val stockResult = catalog.refreshForStock(session, own, allowed)
            // Only Updated or Current continue; AccessDenied also revokes, and other results are
            // returned as they are.
            if (stockResult != CatalogSyncResult.Updated && stockResult != CatalogSyncResult.Current) {
                if (stockResult == CatalogSyncResult.AccessDenied) revoke(scope)
                return@withLock stockResult
            }
            val file = withContext(Dispatchers.IO) { File.createTempFile("illiquids-", ".binary", cache) }
            try {
                api.downloadProductStoreStates(session, own, file)
                val settled = api.catalogGeneration(session)
                // The download is only usable if no import started or finished meanwhile.
                if (settled.importing || settled.fileDate != state.fileDate) {
                    return@withLock CatalogSyncResult.Importing
                }
                replaceCandidates(scope, own, snapshotStores, allowed, file)
                CatalogSyncResult.Updated
            } finally {
                // Runs on every exit, including the early Importing return and exceptions.
                withContext(Dispatchers.IO) { file.delete() }
            }
        } catch (error: AuthException) {
            when (error.reason) {
                AuthFailure.AccessDenied, AuthFailure.InvalidCredentials -> {
                    revoke(scope)
                    CatalogSyncResult.AccessDenied
                }
                else -> CatalogSyncResult.Unavailable
            }
        } catch (_: IOException) {
            // Network or format failures never revoke access.
            CatalogSyncResult.Unavailable
        }
    }

}
