/*
 * Keeps a local cache of per-store daily sale quantities for no-sales reports and catalog views,
 * and serves it in several shapes. Refreshes fetch a catalog generation, then run a per-store
 * refresh block on the IO dispatcher under one mutex. save streams a binary export into the
 * database, replacing one store's rows and writing a snapshot for it. Readers take a day window
 * from reportSaleDays, query in chunks of at most 100 ids inside a Room transaction, and fold the
 * rows into product, store and day maps; several of them first check store access against the
 * session profile.
 */
package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import com.bravilia.aa.nativeapp.sync.BinaryRows
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Rows and snapshots are keyed by a scope string that session.noSalesScope derives from the
 * endpoint, and the refresh and clear paths work on one scope at a time.
 */
internal class NoSalesDailySalesRepository(
    private val database: SessionDatabase,
    internal val api: AuthApi,
    private val endpoint: String,
    internal val cacheDirectory: File,
) {
    internal val dao = database.noSalesDailySales()
    /**
     * Serializes refreshes, clears and revocation so a store import and a scope wipe cannot
     * interleave; kotlinx Mutex is not reentrant, so code already holding it calls clear directly
     * rather than revoke.
     */
    private val refreshLock = Mutex()
    suspend fun read(
        session: Session,
        store: String,
        otherStores: List<String> = emptyList(),
        products: Set<String>? = null,
    ): NoSalesDailySales? {
        if (!hasStoreAccess(session, store)) return null
        val scope = session.noSalesScope(endpoint)
        // Every query below passes the last entry's key as the lower bound and the first entry's
        // key as the upper bound, so the list runs from the newest day back.
        val days = reportSaleDays()
        return database.withTransaction {
            // Without source rows for this store, another visible store's snapshot must have them.
            if (dao.snapshot(scope, store)?.hasSourceRows != true && otherStores.none {
                    // When the profile cannot view other stores this term is false for every
                    // entry, so only the own snapshot can pass the check.
                    session.profile.canViewOtherStoresNoSales &&
                        dao.snapshot(scope, it)?.hasSourceRows == true
                }
            ) {
                return@withTransaction null
            }
            // Without a product filter all of the store's rows in the window are read; with one,
            // ids go in chunks of 100, so 250 products become queries of 100, 100 and 50.
            val rows = if (products == null) {
                dao.read(scope, store, days.last().key, days.first().key)
            } else {
                buildList {
                    products.toList().chunked(100).forEach { chunk ->
                        addAll(dao.reportSales(scope, listOf(store), chunk, days.last().key, days.first().key))
                    }
                }
            }
            // Folds rows into product to day to quantity; if a product has two rows for one day,
            // associate keeps the later one.
            val own = rows.groupBy { it.productId }
                .mapValues { (_, rows) -> rows.associate { it.day to it.quantity } }
            // Profiles limited to their own store get no other-store data even when otherStores is
            // passed.
            if (!session.profile.canViewOtherStoresNoSales) {
                return@withTransaction NoSalesDailySales(days, own, emptyMap())
            }
            // Drops the own store, stores the session may not see, and duplicates before any
            // query.
            val stores = otherStores
                .filter { it != store && hasStoreAccess(session, it) }
                .distinct()
            val displayScope = culinaryScope(endpoint, session)
            // Known store and product pairs for the other stores; in the filtered branch each
            // store chunk is combined with every product chunk of 100.
            val pairs = buildList {
                stores.chunked(100).forEach { storeChunk ->
                    if (products == null) {
                        addAll(dao.reportStorePairs(scope, displayScope, store, storeChunk))
                    } else {
                        products.toList().chunked(100).forEach { productChunk ->
                            addAll(dao.reportStorePairsForProducts(displayScope, storeChunk, productChunk))
                        }
                    }
                }
            }
            val salesRows = buildList {
                if (products == null) {
                    // Unfiltered reads query one other store at a time, passing the own store as
                    // well.
                    stores.forEach { otherStore ->
                        addAll(
                            dao.readReportProducts(
                                scope,
                                otherStore,
                                store,
                                days.last().key,
                                days.first().key,
                            ),
                        )
                    }
                } else {
                    stores.chunked(100).forEach { storeChunk ->
                        products.toList().chunked(100).forEach { productChunk ->
                            addAll(
                                dao.reportSales(
                                    scope,
                                    storeChunk,
                                    productChunk,
                                    days.last().key,
                                    days.first().key,
                                ),
                            )
                        }
                    }
                }
            }
            // Product -> store -> day -> quantity; known pairs without sales get an empty day map.
            val others = linkedMapOf<String, MutableMap<String, Map<String, Double>>>()
            // Pairs go in first and sales second, so a later assignment replaces the empty map; in
            // the reverse order, empty maps would overwrite real sales.
            pairs.forEach { id -> others.getOrPut(id.product) { linkedMapOf() }[id.store] = emptyMap() }
            salesRows.groupBy { NoSalesPositionId(it.store, it.productId) }.forEach { (id, rows) ->
                others.getOrPut(id.product) { linkedMapOf() }[id.store] =
                    rows.associate { it.day to it.quantity }
            }
            NoSalesDailySales(days, own, others)
        }
    }
    suspend fun readReportPositions(
        session: Session,
        stores: List<String>,
        products: Set<String>,
    ): Map<String, NoSalesDailySales> {
        // Duplicates and inaccessible stores are dropped; an empty store or product set returns an
        // empty map without touching the database.
        val allowed = stores.distinct().filter { hasStoreAccess(session, it) }
        if (allowed.isEmpty() || products.isEmpty()) return emptyMap()
        val scope = session.noSalesScope(endpoint)
        val days = reportSaleDays()
        return database.withTransaction {
            // If none of the allowed stores has a sales source, the result is empty.
            if (!dao.hasSalesSource(scope, allowed)) return@withTransaction emptyMap()
            val rows = buildList {
                products.toList().chunked(100).forEach { chunk ->
                    addAll(dao.reportSales(scope, allowed, chunk, days.last().key, days.first().key))
                }
            }
            val byProduct = rows.groupBy { it.productId }
                .mapValues { (_, rows) ->
                    rows.groupBy { it.store }.mapValues { (_, rows) ->
                        rows.associate { it.day to it.quantity }
                    }
                }
            // Each allowed store gets its own view. quantities holds only products with rows for
            // that store, and otherStoresByProduct holds every product with that store removed.
            // With P sold in A and B, A's view has A's days under P in quantities and {B: days}
            // under P in the other map. A product sold only in A still appears there, with an
            // empty store map.
            allowed.associateWith { store ->
                NoSalesDailySales(
                    days = days,
                    quantities = byProduct.mapNotNull { (product, stores) -> stores[store]?.let { product to it } }
                        .toMap(),
                    otherStoresByProduct = byProduct.mapValues { (_, stores) -> stores - store },
                )
            }
        }
    }
    suspend fun readCatalog(
        session: Session,
        product: String,
        details: CatalogStoreDetails,
    ): CatalogDailySales? {
        // Null only when the details hide daily sales; otherwise a result comes back even when no
        // rows exist.
        if (!details.showsDailySales) return null
        val scope = session.noSalesScope(endpoint)
        val days = reportSaleDays()
        // Only the reads run in the transaction; grouping happens after it.
        val rows = database.withTransaction {
            buildList {
                catalogStores(session, details).chunked(100).forEach { chunk ->
                    addAll(dao.readProduct(
                        scope = scope,
                        stores = chunk,
                        product = product,
                        start = days.last().key,
                        end = days.first().key,
                    ))
                }
            }
        }
        return CatalogDailySales(
            days = days,
            byStore = rows
                .groupBy { it.store }
                .mapValues { (_, rows) -> rows.associate { it.day to it.quantity } },
        )
    }
    suspend fun readArchive(
        session: Session,
        stores: List<String>,
        reportDay: String,
        articles: List<String>,
    ): Map<String, NoSalesDailySales> {
        if (stores.isEmpty() || articles.isEmpty()) return emptyMap()
        val scope = session.noSalesScope(endpoint)
        val days = reportSaleDays()
        // minOf compares strings lexicographically, which for the yyyy-MM-dd days that save
        // enforces picks the earlier date, so the window reaches back to reportDay when it is
        // older.
        val from = minOf(reportDay, days.last().key)
        val visibleStores = stores.filter { hasStoreAccess(session, it) }.distinct()
        val pairs = articles.distinct().chunked(100)
        return database.withTransaction {
            val rows = buildList {
                pairs.forEach { articleChunk ->
                    addAll(dao.reportSales(scope, visibleStores, articleChunk, from, days.first().key))
                }
            }
            val byProduct = rows.groupBy { it.productId }
                .mapValues { (_, rows) ->
                    rows.groupBy { it.store }.mapValues { (_, rows) ->
                        rows.associate { it.day to it.quantity }
                    }
                }
            // Same per-store split as readReportPositions, built over the widened window.
            visibleStores.associateWith { store ->
                NoSalesDailySales(
                    days = days,
                    quantities = byProduct.mapNotNull { (product, stores) -> stores[store]?.let { product to it } }
                        .toMap(),
                    otherStoresByProduct = byProduct.mapValues { (_, stores) -> stores - store },
                )
            }
        }
    }
    suspend fun readSearchCards(
        session: Session,
        access: CatalogSearchAccess,
        cards: Map<String, CatalogSearchCardData>,
    ): Map<String, CatalogDailySales> {
        if (access.denied || !access.showsDailySales) return emptyMap()
        val visibleCards = cards.filterValues { it.showsDailySales }
        // A LinkedHashSet removes duplicate store codes and keeps their order in access.
        val stores = access.stores.mapTo(linkedSetOf(), StoreSnapshot::code)
        if (visibleCards.isEmpty() || stores.isEmpty()) return emptyMap()
        val scope = session.noSalesScope(endpoint)
        val days = reportSaleDays()
        return database.withTransaction {
            // Runs one chunked query batch per visible card, all in one transaction; cards that
            // hide daily sales get no entry.
            visibleCards.keys.associateWith { product ->
                val rows = buildList {
                    stores.toList().chunked(100).forEach { chunk ->
                        addAll(dao.readProduct(scope, chunk, product, days.last().key, days.first().key))
                    }
                }
                CatalogDailySales(
                    days,
                    rows.groupBy { it.store }.mapValues { (_, rows) -> rows.associate { it.day to it.quantity } },
                )
            }
        }
    }
    suspend fun refreshCatalog(
        session: Session,
        details: CatalogStoreDetails,
    ) {
        if (!details.showsDailySales) return
        refreshCatalogStores(session, catalogStores(session, details))
    }
    suspend fun refreshCatalogStores(
        session: Session,
        stores: List<String>,
    ) {
        if (stores.isEmpty()) return
        // The generation is fetched once and shared by every store refresh below.
        val generation = try {
            api.catalogGeneration(session)
        } catch (exception: AuthException) {
            // Access denial wipes the whole scope under the lock; other auth failures and IO
            // errors leave the cache as it is and return quietly.
            if (exception.reason == AuthFailure.AccessDenied) {
                refreshLock.withLock { clear(session.noSalesScope(endpoint)) }
            }
            return
        } catch (_: IOException) {
            return
        }
        // While the catalog is importing, no store is refreshed.
        if (generation.importing) return
        // Stores refresh one after another, each taking the lock on its own, with allowed true and
        // force false.
        stores.forEach { store ->
            refreshStore(
                session = session,
                store = store,
                allowed = true,
                force = false,
                generation = generation,
            )
        }
    }
    /**
     * With allStores every listed store is returned; otherwise only entries equal to the profile's
     * own store code, which may be none.
     */
    private fun catalogStores(
        session: Session,
        details: CatalogStoreDetails,
    ): List<String> =
        details.stores
            .asSequence()
            .map(StockActualizationState::store)
            .filter { details.allStores || session.profile.storeCode == it }
            .toList()
    suspend fun hasPreparedSales(
        session: Session,
        store: String,
        generation: String,
    ): Boolean {
        if (!hasStoreAccess(session, store)) return false
        val scope = session.noSalesScope(endpoint)
        val snapshot = dao.snapshot(scope, store) ?: return false
        // Read outside the lock and any transaction; true only for a snapshot that holds full
        // history and matches the given generation exactly.
        return snapshot.fullHistory && snapshot.generation == generation
    }
    suspend fun refresh(
        session: Session,
        store: String,
        allowed: Boolean,
        force: Boolean,
        generation: CatalogGeneration? = null,
    ) {
        if (!hasStoreAccess(session, store)) return
        refreshStore(session, store, allowed, force, generation)
    }
    private suspend fun refreshStore(
        session: Session,
        store: String,
        allowed: Boolean,
        force: Boolean,
        generation: CatalogGeneration? = null,
    ) {
        refreshLock.withLock<Unit> {
            val scope = session.noSalesScope(endpoint)
            // A refresh that is not allowed clears the whole scope, every store in it, not just
            // this one.
            if (!allowed) return clear(scope)
            // The block runs on the IO dispatcher while the lock is still held, so a second
            // refresh waits for it to finish.
            withContext<Unit>(Dispatchers.IO) {
                RefreshStoreBlock(generation, this@NoSalesDailySalesRepository, session, scope, store, force).run()
            }
        }
    }
    internal suspend fun clear(scope: String) {
        // Sales and snapshots are removed in one transaction, so they go together.
        database.withTransaction {
            dao.clearAllSales(scope)
            dao.clearAllSnapshots(scope)
        }
    }
    suspend fun revoke(session: Session) = refreshLock.withLock {
        clear(session.noSalesScope(endpoint))
    }
    internal suspend fun save(scope: String, store: String, generation: String?, download: File) {
        // clearStore runs in the same transaction as the import, so any exception, whether an
        // invalid row, an IO error or cancellation, rolls back and keeps the store's previous rows
        // and snapshot.
        database.withTransaction {
            dao.clearStore(scope, store)
            var hasRows = false
            // Captured here so the non-suspending row callback can still check for cancellation
            // through ensureActive.
            val context = coroutineContext
            val rows = ArrayList<NoSalesDailySale>(250)
            BinaryRows.read(FileInputStream(download)) { row ->
                context.ensureActive()
                // The value is cut to its first ten characters, so a timestamp with a time part
                // reduces to the date that DATE checks.
                val day = row["sale_date"]?.toString()?.take(10)
                val product = row["product_id"]?.toString()
                val rowStore = row["store_code"]?.toString()
                // A row from another store, a missing or malformed day, or a blank product fails
                // the whole import rather than being skipped.
                if (
                    rowStore != store ||
                    day == null ||
                    !DATE.matches(day) ||
                    product.isNullOrBlank()
                ) {
                    throw IOException(
                        "Invalid daily sale in scoped store export",
                    )
                }
                hasRows = true
                // A missing, unparsable, NaN or infinite quantity becomes 0.0, and the row is
                // still kept.
                rows += NoSalesDailySale(
                    scope = scope,
                    store = store,
                    day = day,
                    productId = product,
                    quantity = row["quantity"]?.toString()?.toDoubleOrNull()
                        ?.takeIf(Double::isFinite) ?: 0.0,
                )
                // Writes in batches of 250: 600 rows are written as 250 and 250 here, then the
                // remaining 100 after the loop.
                if (rows.size == 250) {
                    dao.writeBatch(rows)
                    rows.clear()
                }
            }
            if (rows.isNotEmpty()) dao.writeBatch(rows)
            // A snapshot is written even for an empty export, with hasSourceRows false, which read
            // treats as no data for this store.
            dao.writeSnapshot(
                NoSalesDailySnapshot(
                    scope = scope,
                    store = store,
                    generation = generation,
                    synchronizedAt = System.currentTimeMillis(),
                    hasSourceRows = hasRows,
                    fullHistory = true,
                ),
            )
        }
    }
    /**
     * A blank store is always refused; otherwise a profile that can view other stores sees any
     * store, and any other profile sees only its own store code.
     */
    private fun hasStoreAccess(session: Session, store: String): Boolean =
        store.isNotBlank() &&
            (session.profile.canViewOtherStoresNoSales || session.profile.storeCode == store)
    private companion object {
        // Checks only the digit pattern, so impossible months or days still match.
        val DATE = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")
    }
}
