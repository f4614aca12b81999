/*
 * Keeps a per-scope local cache of illiquids data (an access row, checks and candidate positions)
 * in the Room database, and builds the screen's overview from it. The scope comes from
 * culinaryScope of the endpoint and session, and every DAO call is keyed by it. refresh runs under
 * the mutex and does three things: it fetches rights, replaces the checks from a remote snapshot,
 * then reloads candidates from a downloaded binary export. read only combines what is stored with
 * local drafts, stock data and daily sales. An access-denied or invalid-credentials failure during
 * refresh or revalidation calls revoke, which wipes the scope's access, checks and candidates.
 */
package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import com.bravilia.aa.nativeapp.sync.BinaryRows
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.time.Instant
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class IlliquidsReadRepository(
    private val database: SessionDatabase,
    private val api: AuthApi,
    private val stores: StoreSnapshotRepository,
    private val catalog: ProductCatalog,
    private val endpoint: String,
    private val cache: File,
    private val dailySales: NoSalesDailySalesRepository,
) {
    internal val dao = database.illiquidsRead()
    /**
     * Serializes refresh and revalidateCachedRights, so their multi-transaction writes to one
     * scope never interleave; read does not take this lock.
     */
    private val lock = Mutex()

    /**
     * False both when no access row is stored and when the row exists but candidates were never
     * loaded into it.
     */
    suspend fun hasIndexedSnapshot(session: Session): Boolean {
        val scope = culinaryScope(endpoint, session)
        return dao.access(scope)?.indexed == true
    }

    /** Reads the illiquids overview for the given day, or null when no matching access is stored. */
    suspend fun read(session: Session, day: String, assignedTitle: String?, requireIndex: Boolean = false, includeStockChart: Boolean = false): IlliquidsOverview? = database.withTransaction {
        val shared = culinaryScope(endpoint, session)
        val access = dao.access(shared) ?: return@withTransaction null
        if (requireIndex && !access.indexed) return@withTransaction null
        val currentStore = session.profile.storeCode
        // Stores are limited to the current one unless access spans stores, and to the covered list when one is stored.
        val covered = access.coveredStores?.split('\u001F')?.toSet()
        val allowedStores = stores.directory(session)
            .filter { snapshot -> (access.acrossStores || snapshot.code == currentStore) && (covered == null || snapshot.code in covered) }
            .ifEmpty {
                if (access.acrossStores || currentStore == null || covered != null && currentStore !in covered) emptyList()
                else session.profile.let { profile -> listOf(StoreSnapshot(endpoint, profile.organization, profile.id, currentStore, assignedTitle ?: currentStore)) }
            }
        val storeCodes = allowedStores.map { it.code }.toSet()
        // Days are compared as strings, so only drafts dated up to the requested day pass.
        val localDrafts = database.illiquidsDrafts().list(shared).filter { it.store in storeCodes && it.day <= day }
        val durable = dao.checks(shared)
        // associateBy keeps the last value per key, so a local draft preview replaces a durable
        // check with the same store, article and day.
        val checks = (durable + localDrafts.map { it.preview() })
            .filter { it.store in storeCodes && it.day <= day }
            .associateBy { Triple(it.store, it.article, it.day) }
            .values.toList()
        // Latest exclusion per store and article.
        val rollover = checks.filter { it.hasExclusion }
            .sortedWith(compareByDescending<IlliquidsCheck> { it.day }.thenByDescending { it.excludedUntil })
            .distinctBy { it.store to it.article }
        // A pair is hidden while its exclusion reaches the requested day, including the day
        // itself. A null excludedUntil becomes the empty string, which sorts below any non-empty
        // day, so it never excludes.
        val excluded = rollover.filter { (it.excludedUntil ?: "") >= day }.map { it.store to it.article }.toSet()
        val currentChecks = checks.filter { it.day == day }.associateBy { it.store to it.article }
        val currentDrafts = localDrafts.filter { it.day == day }.associateBy { it.store to it.article }
        val stockDao = database.stockActualization()
        val stockAccess = if (includeStockChart) stockDao.access(shared) else null
        val stockFields = stockAccess?.visibleCatalogFields().orEmpty()
        // Without an index, positions come only from the day's checks: the name falls back to the
        // article, and barcode, stock and price stay null. With an index, they come from the
        // stored candidates.
        val positions = (if (!access.indexed) currentChecks.values.map { check ->
            IlliquidsPosition(check.store, check.article, check.productName ?: check.article, null, check.networkSsr, null, null, check, currentDrafts[check.store to check.article])
        } else {
            // Limits the catalog articles to the current store unless access spans stores.
            val articleScope = catalog.stockScope(session, currentStore.takeIf { !access.acrossStores })
            val days = if (includeStockChart) dao.stockChart(shared).filter { it.store in storeCodes }.groupBy { it.article } else emptyMap()
            val candidates = dao.candidates(shared, articleScope, access.averagedPrice).filter { it.store in storeCodes }
            val receipts = if (CatalogStoreField.ReceiptDate !in stockFields) emptyMap() else {
                // A null receiptStore asks for every store, which happens only when stock access
                // allows other stores (or no store code is set).
                val receiptStore = currentStore?.takeIf { stockAccess?.allowsOtherStores != true }
                // Articles are queried 100 at a time. Results are keyed by store and productId and
                // later matched against the position's article.
                candidates.map { it.article }.distinct().chunked(100).flatMap { chunk -> stockDao.statesForArticles(shared, receiptStore, chunk) }.associateBy { it.store to it.productId }
            }
            candidates.map { position ->
                val current = currentChecks[position.store to position.article]
                val receipt = receipts[position.store to position.article]
                IlliquidsPosition(
                    position.store,
                    position.article,
                    position.name,
                    position.barcode,
                    position.networkSsr,
                    position.stock,
                    position.price,
                    current,
                    currentDrafts[position.store to position.article],
                    position.unit,
                    position.storeSsr,
                    days[position.article].orEmpty(),
                    receipt?.receiptDate,
                    receipt?.receiptQuantity?.takeIf { CatalogStoreField.ReceiptQuantity in stockFields },
                )
            }
        }).filterNot { it.store to it.article in excluded }.sortedWith(compareBy({ it.article }, { it.store }))
        // Without includeStockChart, stockAccess is null, so sales are never loaded. Sales for
        // other stores are requested only when stock access allows them.
        val salesByArticle = if (stockAccess?.dailySalesVisible == true) {
            val salesStores = storeCodes.filter { stockAccess.allowsOtherStores || it == currentStore }
            dailySales.readReportPositions(session, salesStores, positions.mapTo(linkedSetOf()) { it.article })
        } else emptyMap()
        // The draft count covers all drafts up to the day in allowed stores, not only the day's
        // own drafts.
        IlliquidsOverview(access.acrossStores, allowedStores, positions, localDrafts.size, access.canEdit, salesByArticle)
    }


    suspend fun refresh(session: Session, checksOnly: Boolean): CatalogSyncResult = lock.withLock {
        val scope = culinaryScope(endpoint, session)
        try {
            // A null result means readRights found no store code for a single-store user and has
            // already revoked the scope.
            val (rights, allowed) = readRights(scope, session) ?: return@withLock CatalogSyncResult.AccessDenied
            // own is the only store a single-store user may receive. It is null for cross-store
            // rights.
            val own = session.profile.storeCode.takeUnless { rights.acrossStores }
            if (!checksOnly) stores.refreshDirectory(session)
            // Revisions are captured before the snapshot call, so check rows written while it runs
            // can be told apart in the transaction below.
            val previousRevisions = dao.checks(scope).mapNotNull(IlliquidsCheck::revision).toSet()
            val snapshot = api.illiquidsSnapshot(session)
            val reportDate = snapshot.illiquidsText("report_date")?.takeIf(::isIlliquidsDay)
                ?: throw IOException("Missing illiquids snapshot day")
            val storeArray = snapshot.optJSONArray("stores") ?: throw IOException("Missing illiquids stores")
            val snapshotStores = LinkedHashSet<String>()
            for (index in 0 until storeArray.length()) {
                val store = storeArray.opt(index) as? String
                // The unit separator is rejected because it delimits the stored coverage list.
                if (store.isNullOrBlank() || store.contains('\u001f')) throw IOException("Invalid illiquids store")
                snapshotStores.add(store)
            }
            // A single-store user receiving any other store is treated as denied, which leads to
            // revoke in the catch below.
            if (own != null && snapshotStores.any { it != own }) throw AuthException(AuthFailure.AccessDenied)
            // Every remote check must belong to a covered store and must not postdate the snapshot day.
            val remoteChecks = snapshot.optJSONArray("items")?.let { array ->
                List(array.length()) { index ->
                    val check = IlliquidsCheck.fromWire(
                        scope,
                        array.optJSONObject(index) ?: throw IOException("Invalid illiquids check"),
                    )
                    if (check.store !in snapshotStores) throw AuthException(AuthFailure.AccessDenied)
                    // Days are compared as strings, like in read.
                    if (check.day > reportDate) throw IOException("Illiquids check is newer than the snapshot")
                    check
                }
            } ?: throw IOException("Missing illiquids checks")
            database.withTransaction {
                // Local rows of covered stores whose revision the previous cache did not hold are kept;
                // remote checks win on the same store, article and day.
                val access = dao.access(scope)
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
                dao.restrictCoverage(scope, "\u001f$snapshotCoverage\u001f")
                // The indexed flag and averagedPrice carry over from the previous access row. A
                // first refresh therefore stays unindexed until replaceCandidates succeeds.
                dao.saveAccess(
                    IlliquidsAccess(
                        scope = scope,
                        acrossStores = rights.acrossStores,
                        indexed = access != null && access.indexed,
                        coveredStores = snapshotCoverage,
                        canEdit = rights.canEdit,
                        averagedPrice = access?.averagedPrice,
                    ),
                )
            }
            // In checks-only mode, price hiding, the catalog refresh and candidate loading are all
            // skipped.
            if (checksOnly) return@withLock CatalogSyncResult.Updated
            val salePriceVisible = "sale_price" in allowed
            val ssrVisible = "ssr" in allowed
            val statusVisible = "status" in allowed
            database.withTransaction {
                // Cached candidate values for any metric missing from the allowed set are cleared.
                if (!salePriceVisible) dao.hidePrices(scope)
                if (!ssrVisible) dao.hideStoreSsr(scope)
                if (!statusVisible) dao.hideStatus(scope)
            }
            // The generation read here is compared after the download to detect a concurrent
            // import.
            val state = api.catalogGeneration(session)
            if (state.importing) return@withLock CatalogSyncResult.Importing
            val stockResult = catalog.refreshForStock(session, own, allowed)
            if (stockResult != CatalogSyncResult.Updated && stockResult != CatalogSyncResult.Current) {
                // Only a denial revokes the scope. Other non-success results return as they are
                // and leave the cache in place.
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
                // NonCancellable lets the temp file be deleted even when the coroutine was
                // cancelled mid-download.
                withContext(NonCancellable + Dispatchers.IO) { file.delete() }
            }
        } catch (error: AuthException) {
            // This also catches denials raised inside replaceCandidates, whose transaction then
            // rolls back. The checks committed earlier in this call remain.
            when (error.reason) {
                AuthFailure.AccessDenied, AuthFailure.InvalidCredentials -> {
                    revoke(scope)
                    CatalogSyncResult.AccessDenied
                }
                else -> CatalogSyncResult.Unavailable
            }
        } catch (_: IOException) {
            // Network or format failures leave whatever earlier transactions in this call already
            // committed.
            CatalogSyncResult.Unavailable
        }
    }


    /**
     * The screen's sync: the refresh of [session]'s snapshot told as its outcome for the screen
     * (an importing catalog gives the stored positions with a warning).
     */
    suspend fun sync(
        session: Session,
        now: Instant,
        kind: InventorySync.Kind,
        entering: Boolean,
        accessible: String?,
        checksOnly: Boolean,
    ): InventorySync.Result = when (refresh(session, checksOnly)) {
        CatalogSyncResult.Updated, CatalogSyncResult.Current -> InventorySync.Result.Applied(warning = false)
        // An import seen before or during the download still counts as applied, since stored
        // positions stay readable; the warning flag marks it.
        CatalogSyncResult.Importing -> InventorySync.Result.Applied(warning = true)
        CatalogSyncResult.Unavailable -> InventorySync.Result.Unavailable
        // A denied refresh sends the screen to the inventory result.
        CatalogSyncResult.AccessDenied -> InventorySync.Result.Inventory
    }

    /**
     * A missing store code yields rights with both flags false. A denial or invalid credentials
     * revokes the scope and also gives false rights. Any other auth failure gives null.
     */
    suspend fun revalidateCachedRights(session: Session): IlliquidsRights? = lock.withLock {
        val scope = culinaryScope(endpoint, session)
        try {
            readRights(scope, session)?.first ?: IlliquidsRights(
                false,
                false
            )
        } catch (error: AuthException) {
            if (
                error.reason == AuthFailure.AccessDenied ||
                error.reason == AuthFailure.InvalidCredentials
            ) {
                revoke(scope)
                IlliquidsRights(false, false)
            } else {
                null
            }
        }
    }

    /**
     * Fetches remote rights, stores them in the access row, then narrows editing by catalog
     * access. It returns the effective rights together with the visible metric names.
     */
    private suspend fun readRights(
        scope: String,
        session: Session,
    ): Pair<IlliquidsRights, Set<String>>? {
        val remote = api.illiquidsRights(session)
        val store = session.profile.storeCode.takeUnless { remote.acrossStores }
        // Without cross-store rights a store code is required.
        if (!remote.acrossStores && store == null) {
            revoke(scope)
            return null
        }
        database.withTransaction {
            val existing = dao.access(scope)
            dao.saveAccess(
                IlliquidsAccess(
                    scope = scope,
                    acrossStores = remote.acrossStores,
                    indexed = existing?.indexed == true,
                    coveredStores = existing?.coveredStores ?: store,
                    canEdit = existing?.canEdit ?: remote.canEdit,
                    averagedPrice = existing?.averagedPrice,
                ),
            )
        }
        val visibleMetrics = api.visibleCatalogMetrics(session)
        val hasCatalogAccess =
            session.profile.role == "root" || "report_buttons" in visibleMetrics
        val effective = remote.copy(
            canEdit = remote.canEdit && hasCatalogAccess,
            showReportButtons = hasCatalogAccess,
        )
        // Keep the cached edit flag in line with the effective rights.
        database.withTransaction {
            // If the scope was revoked between the two transactions, there is no row to adjust.
            val access = dao.access(scope) ?: return@withTransaction
            if (access.canEdit != effective.canEdit) {
                dao.saveAccess(access.copy(canEdit = effective.canEdit))
            }
        }
        return effective to visibleMetrics
    }



    // Replaces the scope's candidates with the rows of the export file, then marks the access as unlocked.
    // Returns null when the scope has no access row.
    private suspend fun replaceCandidates(
        scope: String,
        own: String?,
        covered: Set<String>,
        visible: Set<String>,
        file: File,
    ): Unit? = database.withTransaction {
        // Clearing happens inside the same transaction, so any exception while reading the file
        // restores the previous candidates.
        dao.clearCandidates(scope)
        val price = "sale_price" in visible
        // Running on the coroutine context lets ensureActive be called for each row, so
        // cancellation aborts the import.
        coroutineContext.run {
            val batch = ArrayList<IlliquidsCandidate>(100)
            BinaryRows.read(FileInputStream(file)) { row ->
                ensureActive()
                val rowStore = row["store_code"]?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: throw IOException("Missing store in illiquids export")
                // For a single-store user, one foreign row aborts the whole import as a denial.
                if (own != null && rowStore != own) throw AuthException(AuthFailure.AccessDenied)
                // Rows of stores outside the snapshot coverage are dropped silently.
                if (rowStore !in covered) return@read
                val category = row["report_5"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                // pages holds the sale_price amount, and only when that metric is visible.
                val pages = if (price) row.amount("sale_price") else null
                val exposure = row.amount("stock")
                val days = row.amount("stock_days")
                val productState = if ("status" in visible) row["status"]?.toString()?.trim()?.takeIf { it.isNotEmpty() } else null
                // Rows without any shown value are skipped
                if (category == null && exposure == null && pages == null && days == null && productState == null) return@read
                val product = row["product_id"]?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: throw IOException("Missing article in illiquids export")
                batch += IlliquidsCandidate(scope, rowStore, product, category, exposure, pages, if ("ssr" in visible) row.amount("ssr") else null, days, productState)
                // Candidates are inserted in batches of 100; the remainder is flushed after the
                // loop.
                if (batch.size == 100) { dao.insertCandidates(batch); batch.clear() }
            }
            if (batch.isNotEmpty()) dao.insertCandidates(batch)
            // If the access row disappeared during the import, the candidates are kept but indexed
            // is not set, and the result is null.
            val current = dao.access(scope) ?: return@run null
            dao.saveAccess(current.copy(indexed = true))
        }
    }

    /**
     * Values that fail to parse as a number, or parse to NaN or infinity, become null. For
     * example, "12.5" gives 12.5, while "NaN" and "x" give null.
     */
    private fun Map<String, Any?>.amount(name: String): Double? = this[name]?.toString()?.toDoubleOrNull()?.takeIf { it.isFinite() }

    /**
     * Drafts and stock actualization data are not touched by this; only the scope's access, checks
     * and candidates go, in one transaction.
     */
    private suspend fun revoke(scope: String) { database.withTransaction { dao.clearAccess(scope); dao.clearChecks(scope); dao.clearCandidates(scope) } }
}
