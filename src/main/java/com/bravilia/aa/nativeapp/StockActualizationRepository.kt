/*
 * Answers task, catalog, note, sales-dynamics and no-sales queries from locally cached stock
 * states, filtered by a per-scope access row that records whether other stores are visible and
 * which fields may show. Most readers work the same way: they derive the scope from the endpoint
 * and session, open a Room transaction, load the access row, and return empty or null when it is
 * missing or when a user confined to one store asks about another. They then query the DAO in
 * batches of 100 articles and drop the values the access hides. refresh and
 * revalidateCachedCatalogAccess run under one mutex. They re-read access from the server, replace
 * cached states only when the catalog generation did not move during the download, and wipe the
 * scope through revoke on denial.
 */
package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import com.bravilia.aa.nativeapp.sync.BinaryRows
import java.io.File
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

// This file shows part of the class StockActualizationRepository: the catalog, task and
// search-access lookups that read stock data inside a database transaction.
// Members used here, declared in other parts:
//   private suspend fun taskStates(scope: String, store: String, articles: List<String>): Map<String, StockActualizationState>
class StockActualizationRepository(
    private val database: SessionDatabase,
    private val api: AuthApi,
    private val stores: StoreSnapshotRepository,
    private val catalog: ProductCatalog,
    private val endpoint: String,
    private val cache: File
) {
    /**
     * Every access row and stock state goes through this DAO. Both are keyed by the scope string
     * from culinaryScope.
     */
    private val dao = database.stockActualization()
    /**
     * Serializes refresh and revalidateCachedCatalogAccess so that two syncs of the same scope
     * never interleave their writes. The readers do not take this lock.
     */
    private val lock = Mutex()

    /**
     * Returns null when the task lists no store, or when its store is not the profile's and access
     * does not allow other stores. With no access row, the own store still passes, but price and
     * receipt date stay hidden because the null-safe checks read false.
     */
    suspend fun taskCatalog(session: Session, task: AssignedStoreTask): StoreTaskCatalog? {
        // Only the first store is used. A task with stores ["A", "B"] reads only A.
        val store = task.stores.firstOrNull() ?: return null
        val scope = culinaryScope(endpoint, session)
        return database.withTransaction {
            val access = dao.access(scope)
            if (store != session.profile.storeCode && access?.allowsOtherStores != true) null
            else {
                // A null store scope asks the catalog for products without restricting them to the
                // user's store.
                val storeScope = if (access?.allowsOtherStores == true) null else session.profile.storeCode
                val products = catalog.stockProducts(session, storeScope, task.articles)
                // Articles without a cached state get a null stock.
                val states = taskStates(scope, store, task.articles)
                // associateWith keeps the task's article order and gives every article an entry,
                // even when no product was found for it.
                StoreTaskCatalog(store, task.articles.associateWith { article ->
                    StoreTaskArticle(
                        products[article]?.copy(
                            basePrice = if (access?.priceVisible == true) products[article]?.basePrice else null
                        ),
                        states[article]?.stock,
                        if (access?.receiptVisible == true) states[article]?.receiptDate else null
                    )
                })
            }
        }
    }

    /**
     * Returns an empty list for a foreign store when other stores are not allowed. Otherwise it
     * returns the subgroup's products with the price hidden unless it is visible.
     */
    suspend fun taskSubgroup(session: Session, store: String, name: String): List<CatalogProduct> {
        val scope = culinaryScope(endpoint, session)
        return database.withTransaction {
            val access = dao.access(scope)
            if (store != session.profile.storeCode && access?.allowsOtherStores != true) emptyList()
            else {
                val products = catalog.stockSubgroup(
                    session,
                    if (access?.allowsOtherStores == true) null else session.profile.storeCode,
                    name
                )
                // States are only read when SSR is visible. Without them every product sorts as
                // stateless, so the order falls back to name, then id.
                val states = if (access?.ssrVisible != true) emptyMap()
                else taskStates(scope, store, products.map(CatalogProduct::id))
                // Products that have a stock come first. For example, X(name "b", stock 5), Y(name
                // "a", no state) and Z(name "c", stock 0) sort as X, Z, Y, because stock 0 is
                // non-null.
                products.sortedWith(
                    compareByDescending<CatalogProduct> { states[it.id]?.stock != null }
                        .thenBy { it.name }
                        .thenBy { it.id }
                ).map {
                    // The price is cleared after sorting, so the order never depends on it.
                    it.copy(basePrice = if (access?.priceVisible == true) it.basePrice else null)
                }
            }
        }
    }

    /**
     * Without an access row, this returns a default CatalogSearchAccess. Otherwise the store
     * directory is cut down to the user's own code unless other stores are allowed.
     */
    suspend fun catalogSearchAccess(session: Session): CatalogSearchAccess {
        val scope = culinaryScope(endpoint, session)
        return database.withTransaction {
            val access = dao.access(scope) ?: return@withTransaction CatalogSearchAccess()
            val code = session.profile.storeCode
            val known = stores.directory(session)
                .filter { access.allowsOtherStores || it.code == code }
            CatalogSearchAccess(
                stores = known,
                restrictedStore = code.takeUnless {
                    access.allowsOtherStores ||
                        code == session.profile.catalogStore
                },
                metrics = access.visibleCatalogFields().toSet(),
                showsDailySales = access.dailySalesVisible
            )
        }
    }

    /**
     * Reads the cached access row outside any transaction and with no permission checks. The
     * result is null when the scope has never been synced.
     */
    suspend fun catalogAccessStamp(session: Session): StockActualizationAccess? =
        dao.access(culinaryScope(endpoint, session))

    /**
     * Pairs each product of a subgroup with its search card. The result is empty when no query can
     * be built or when a store-bound query is asked about another store.
     */
    suspend fun catalogSubgroup(
        session: Session,
        group: CatalogSubgroup,
        requestedStore: String?
    ): List<CatalogSubgroupItem> {
        val scope = culinaryScope(endpoint, session)
        return database.withTransaction {
            val access = dao.access(scope)
            val ownStore = session.profile.storeCode
            // subgroupQuery gives null only for a user without other-store access and without a
            // store code.
            val query = subgroupQuery(session, group, access) ?: return@withTransaction emptyList()
            // A query bound to a store only serves the user's own store.
            if (query.restrictedStore != null && requestedStore != null && requestedStore != ownStore) {
                return@withTransaction emptyList()
            }
            // With no access row, priceVisible reads false, so every base price is dropped.
            val products = catalog.subgroupProducts(session, query)
                .map { product ->
                    product.copy(basePrice = product.basePrice?.takeIf { access?.priceVisible == true })
                }
            // Cards are keyed by product id. A product without a card gets a null card in its
            // item.
            val cards = catalogSearchCards(session, requestedStore, products)
            products.map { product -> CatalogSubgroupItem(product, cards[product.id]) }
        }
    }

    /**
     * Lists the values of one facet for the subgroup's query. The draft filters are first reduced
     * to the visible fields. With no access row, the set of visible fields is empty.
     */
    suspend fun catalogSubgroupOptions(
        session: Session,
        group: CatalogSubgroup,
        draft: CatalogFilters,
        facet: CatalogFacet
    ): List<String> = database.withTransaction {
        val scope = culinaryScope(endpoint, session)
        val access = dao.access(scope)
        val query = subgroupQuery(session, group, access) ?: return@withTransaction emptyList()
        // The local draft shadows the parameter, so only the reduced filters reach catalog.facet.
        val draft = draft.visible(access?.visibleCatalogFields().orEmpty().toSet())
        catalog.facet(session, query, draft.facets, facet)
    }

    /**
     * Builds the catalog query for a subgroup. The store restriction follows the other-store
     * permission. The rank store is null for network rank, and otherwise is the own store, even
     * when other stores are allowed.
     */
    private fun subgroupQuery(
        session: Session,
        group: CatalogSubgroup,
        access: StockActualizationAccess?
    ): CatalogQuery? {
        val ownStore = session.profile.storeCode
        val otherStoresAllowed = access?.allowsOtherStores == true
        // For example, a missing access row together with a null store code yields no query at
        // all.
        if (!otherStoresAllowed && ownStore == null) return null
        return CatalogQuery(
            text = group.query,
            restrictedStore = if (otherStoresAllowed) null else ownStore,
            sort = group.sort,
            filters = group.filters.visible(access?.visibleCatalogFields().orEmpty().toSet()),
            subgroup = group.name,
            subgroupRankStore = if (group.useNetworkRank) null else ownStore
        )
    }

    /**
     * Queries states in batches of 100. For example, 250 articles take three DAO calls of 100, 100
     * and 50. If the DAO returns more than one row for an article, associateBy keeps the last one.
     */
    private suspend fun taskStates(
        scope: String,
        store: String?,
        articles: List<String>
    ): Map<String, StockActualizationState> =
        articles.chunked(100)
            .flatMap { dao.statesForArticles(scope, store, it) }
            .associateBy { it.productId }

    /**
     * Forwards to catalogProductReadings with the argument order swapped. A null store counts as a
     * requested store, so a confined user gets an empty list.
     */
    suspend fun taskReadings(
        session: Session,
        store: String?,
        article: String
    ): List<IlliquidsStoreStock> =
        catalogProductReadings(session, article, store)

    /**
     * Returns one reading per cached store state of an article. A user without other-store access
     * gets results only when the requested store equals their own, and the DAO is then filtered to
     * it. With that access, the requested store is ignored and every store's state is read.
     */
    suspend fun catalogProductReadings(
        session: Session,
        article: String,
        requestedStore: String? = session.profile.storeCode
    ): List<IlliquidsStoreStock> {
        val scope = culinaryScope(endpoint, session)
        return database.withTransaction {
            val access = dao.access(scope) ?: return@withTransaction emptyList()
            val ownStore = session.profile.storeCode
            if (!access.allowsOtherStores && (ownStore == null || requestedStore != ownStore)) return@withTransaction emptyList()
            // The status is blanked unless statusVisible, and the last reading field is always
            // null here.
            dao.statesForProduct(scope, article, ownStore.takeUnless { access.allowsOtherStores })
                .map { state ->
                    IlliquidsStoreStock(
                        article, state.store,
                        state.stock, state.stockDays,
                        state.status.takeIf { access.statusVisible },
                        null
                    )
                }
        }
    }

    /**
     * Returns null when there is no access row, or when a confined user has no store code. Store
     * titles come from the directory as a code-to-title map for display alongside the states.
     */
    suspend fun catalogProductDetails(session: Session, article: String): CatalogStoreDetails? {
        val scope = culinaryScope(endpoint, session)
        return database.withTransaction {
            val access = dao.access(scope) ?: return@withTransaction null
            val store = session.profile.storeCode
            if (!access.allowsOtherStores && store == null) return@withTransaction null
            // Without access to other stores only the user's own store is read.
            val states = dao.statesForProduct(scope, article, store.takeUnless { access.allowsOtherStores })
            val storeTitles = stores.directory(session).associate { it.code to it.title }
            CatalogStoreDetails(
                states,
                access.visibleCatalogFields(),
                storeTitles,
                access.allowsOtherStores,
                access.dailySalesVisible,
            )
        }
    }

    /**
     * Re-reads the details each time Room reports a change to either table. distinctUntilChanged
     * then drops results equal to the previous one, based on CatalogStoreDetails equality.
     */
    fun observeCatalogProductDetails(session: Session, article: String): Flow<CatalogStoreDetails?> {
        return database.invalidationTracker
            .createFlow("stock_actualization_access", "stock_actualization_state")
            .map { catalogProductDetails(session, article) }
            .distinctUntilChanged()
    }

    /**
     * This may first run a full refresh when no states are cached. Only AccessDenied aborts it;
     * the Importing and Unavailable results fall through to a read of whatever is cached.
     * Permission and visible fields come from the server here, not from the cached access row.
     */
    suspend fun catalogNoteSnapshot(session: Session, article: String, refreshIfMissing: Boolean = false): String? {
        val scope = culinaryScope(endpoint, session)
        // Because of short-circuiting, hasStates and refresh are only called when refreshIfMissing
        // is true.
        if (refreshIfMissing && !dao.hasStates(scope) && refresh(session, true) == CatalogSyncResult.AccessDenied) {
            throw AuthException(AuthFailure.AccessDenied)
        }
        val allStores = api.canViewOtherStores(session)
        // A null store means every store is visible.
        val store = if (allStores) null else session.profile.storeCode ?: return null
        val fields = api.visibleCatalogMetrics(session)
        return database.withTransaction { readNoteSnapshot(session, scope, article, store, fields) }
    }


    /**
     * Compares a note's saved product JSON with a fresh snapshot from the cache. When offline, it
     * trusts the cached access row; when online, it asks the server and may refresh first.
     */
    suspend fun noteProductComparison(
        session: Session,
        note: AccountNote,
        offline: Boolean
    ): NoteProductComparison {
        // A note without a product id or a saved snapshot is treated as an invalid response.
        val productId = note.productId ?: throw AuthException(AuthFailure.InvalidResponse)
        val productSnapshot = note.productSnapshot ?: throw AuthException(AuthFailure.InvalidResponse)
        // org.json throws JSONException when the saved snapshot is not a valid JSON object.
        val saved = JSONObject(productSnapshot)
        // The saved JSON must describe the same product the note points at.
        if (saved.storefrontText("id") != productId) throw AuthException(AuthFailure.InvalidResponse)
        val scope = culinaryScope(endpoint, session)
        val access = dao.access(scope)
        val canViewOtherStores =
            if (offline) access?.allowsOtherStores == true else api.canViewOtherStores(session)
        val restriction = if (canViewOtherStores) {
            null
        } else {
            // A confined user without a store code is denied.
            session.profile.storeCode ?: throw AuthException(AuthFailure.AccessDenied)
        }
        // Offline with no access row, the visible set is empty, so the comparison shows no metric
        // fields.
        val visible: Set<String> = if (offline) {
            (access?.visibleCatalogFields() ?: emptyList()).mapTo(LinkedHashSet<String>()) { it.key }
        } else {
            api.visibleCatalogMetrics(session)
        }
        // Local access no longer matches the current restriction or visible fields.
        val stale = !(access != null &&
            access.assignedOnly == restriction &&
            access.visibleCatalogFields() == CatalogStoreField.fromKeys(visible))
        // Refresh only happens online. Any result other than AccessDenied is ignored, and the
        // comparison then uses whatever is cached.
        if (!offline && (stale || !dao.hasStates(scope))) {
            if (refresh(session, true) == CatalogSyncResult.AccessDenied) {
                throw AuthException(AuthFailure.AccessDenied)
            }
        }
        // Access is read again because a refresh may have replaced the row.
        return database.withTransaction {
            val current = dao.access(scope)
            // isInStore is true only when the cached restriction matches the one just derived and
            // states exist for the scope.
            val isInStore = current != null && current.assignedOnly == restriction && dao.hasStates(scope)
            // inventory is null when the product is active in neither catalog scope.
            val inventory = readNoteSnapshot(session, scope, productId, restriction, visible)?.let(::JSONObject)
            NoteProductComparison(
                note.product ?: "",
                note.created,
                saved,
                inventory,
                visible,
                restriction,
                isInStore
            )
        }
    }

    /**
     * Looks up the active product in the store-restricted stock scope first. Only an unrestricted
     * read falls back to the session scope. The last argument tells noteSnapshot whether all
     * stores are included.
     */
    private suspend fun readNoteSnapshot(
        session: Session,
        scope: String,
        article: String,
        restriction: String?,
        visible: Set<String>
    ): String? {
        val products = database.products()
        var product = products.activeProduct(catalog.stockScope(session, restriction), article)
        // Without a store restriction, fall back to the session-wide catalog.
        if (product == null && restriction == null) {
            product = products.activeProduct(catalog.sessionScope(session), article)
        }
        if (product == null) return null
        val states = dao.statesForProduct(scope, article, restriction)
        // States come in the order they were stored.
        return product.noteSnapshot(states, visible, restriction == null)
    }

    /**
     * Returns quotes only for the requested positions. The result is empty when the profile cannot
     * view sales dynamics, no positions are given, access is missing, or a confined user has no
     * store code.
     */
    suspend fun salesDynamicsQuotes(
        session: Session,
        positions: Set<SalesDynamicsPosition>
    ): Map<SalesDynamicsPosition, SalesDynamicsQuote> {
        if (!session.profile.canViewSalesDynamics || positions.isEmpty()) {
            return emptyMap()
        }

        val scope = culinaryScope(endpoint, session)
        return database.withTransaction {
            val access = dao.access(scope) ?: return@withTransaction emptyMap()
            val storeCode = if (access.allowsOtherStores) null else session.profile.storeCode
            if (!access.allowsOtherStores && storeCode == null) {
                return@withTransaction emptyMap()
            }

            val visibleFields = access.visibleCatalogFields()
            // Only distinct product ids are queried. The store half of each position is matched
            // afterwards by key membership.
            val productIds = positions.map { it.product }.distinct()
            buildMap {
                // Product states are queried in chunks of 100 products.
                productIds.chunked(100).forEach { productChunk ->
                    dao.statesForArticles(scope, storeCode, productChunk).forEach { state ->
                        val key = SalesDynamicsPosition(state.store, state.productId)
                        // Rows for stores not asked about are dropped. For example, positions
                        // {(S1, P1)} with all-store access may return P1 for S1 and S2, and only
                        // (S1, P1) is kept.
                        if (key in positions) {
                            // Hidden fields become null. A visible stock that is null becomes 0.0,
                            // so a visible stock is never null.
                            put(
                                key,
                                SalesDynamicsQuote(
                                    retail = state.price.takeIf { visibleFields.contains(CatalogStoreField.Price) },
                                    receiptCost = state.receiptPrice.takeIf { visibleFields.contains(CatalogStoreField.ReceiptPrice) },
                                    stock = (state.stock ?: 0.0).takeIf { visibleFields.contains(CatalogStoreField.Stock) }
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one card per product id. store is the store the viewer asks about, reportStores adds
     * stores to rank against, and rankWithinProducts ranks among the given products instead of
     * whole active subgroups.
     */
    suspend fun catalogSearchCards(
        session: Session,
        store: String?,
        products: List<CatalogProduct>,
        reportStores: Collection<String> = emptyList(),
        rankWithinProducts: Boolean = false
    ): Map<String, CatalogSearchCardData> {
        // An empty product list returns before any transaction is opened.
        if (products.isEmpty()) return emptyMap()
        val scope = culinaryScope(endpoint, session)
        return database.withTransaction {
            val access = dao.access(scope) ?: return@withTransaction emptyMap()
            // Users not allowed to see other stores are pinned to their own store.
            val effectiveStore = if (access.allowsOtherStores) null else session.profile.storeCode
            if (!access.allowsOtherStores && effectiveStore == null) {
                return@withTransaction emptyMap()
            }
            // A confined user asking about a store other than their own gets no cards. A null
            // store is still allowed.
            if (effectiveStore != null && store != null && store != effectiveStore) {
                return@withTransaction emptyMap()
            }
            val visibleFields = access.visibleCatalogFields().toSet()
            // The price directory is only filled when a store is given and prices are visible. For
            // a confined user it holds at most the own store.
            val priceDirectory = if (store != null && access.priceVisible) {
                stores.directory(session)
                    .filter { effectiveStore == null || it.code == effectiveStore }
                    .associate { it.code to it.title }
            } else {
                emptyMap()
            }
            // Products without a second-level subgroup take no part in ranking.
            val subgroupProducts = products.filter { !it.subgroup2.isNullOrEmpty() }
            // Ranks are computed only when the SSR field is visible. Otherwise the rank population
            // is empty and every card gets no ranks.
            val productRanks = if (CatalogStoreField.Ssr !in visibleFields) {
                emptyList()
            } else if (rankWithinProducts) {
                subgroupProducts
            } else {
                // The rank population is the active products of every subgroup present, not just
                // the given products.
                catalog.activeSubgroups(
                    session,
                    subgroupProducts.mapNotNull { it.subgroup2 }.distinct()
                )
            }
            // The LinkedHashSet drops duplicate ids but keeps their order, so each id is queried
            // once.
            val productIds = products.mapTo(LinkedHashSet()) { it.id }
            val states = productIds
                .chunked(100)
                .flatMap { batch ->
                    dao.statesForArticles(scope, effectiveStore, batch)
                }
                .groupBy { it.productId }
            val ranks = if (productRanks.isEmpty()) {
                emptyMap()
            } else {
                val rankFacts = productRanks.map { it.id }
                    .chunked(100)
                    .flatMap { ids -> dao.rankRatesForArticles(scope, effectiveStore, ids) }
                    .groupBy { it.productId }
                // A confined user ranks only the products that have rank facts for their store.
                // With all-store access, every product in the population is kept.
                val rankProducts = productRanks.filter {
                    effectiveStore == null || rankFacts.containsKey(it.id)
                }
                // The store set always contains null. For example, with own store "S1", requested
                // store null and reportStores ["S2"] under all-store access, it is {null, "S1",
                // "S2"}.
                catalogRanks(
                    rankProducts,
                    rankFacts,
                    productIds,
                    setOf(null, session.profile.storeCode, store) +
                        reportStores.filter { effectiveStore == null || it == effectiveStore }
                )
            }
            products.associate { product ->
                val productStates = states[product.id].orEmpty()
                product.id to CatalogSearchCardData(
                    productStates,
                    visibleFields,
                    ranks[product.id].orEmpty(),
                    store?.takeIf(priceDirectory::containsKey)
                        ?.let { CatalogPriceComparison.fromStates(it, priceDirectory, productStates) },
                    access.dailySalesVisible
                )
            }
        }
    }

    /**
     * Null means the question cannot be answered: there is no access row, absence is hidden, or
     * nothing is cached. An empty set means a confined user without a store code. Otherwise the
     * result holds the stores whose state has a non-blank absence value.
     */
    suspend fun activeCheckStores(session: Session, article: String): Set<String>? =
        database.withTransaction {
            val scope = culinaryScope(endpoint, session)
            val access = dao.access(scope) ?: return@withTransaction null
            if (!access.visibleCatalogFields().contains(CatalogStoreField.Absence)) return@withTransaction null
            if (!dao.hasStates(scope)) return@withTransaction null
            val ownStore = session.profile.storeCode
            if (!access.allowsOtherStores && ownStore == null) return@withTransaction emptySet()
            dao.statesForProduct(scope, article, ownStore.takeUnless { access.allowsOtherStores })
                .filter { !it.absence.isNullOrBlank() }
                .mapTo(mutableSetOf()) { it.store }
        }
    /**
     * Uses the same gating as activeCheckStores but returns the DAO's store/product pairs, limited
     * to the own store when other stores are not allowed.
     */
    suspend fun activeCheckPairs(session: Session): Set<NoSalesPositionId>? =
        database.withTransaction {
            val scope = culinaryScope(endpoint, session)
            val access = dao.access(scope) ?: return@withTransaction null
            if (!access.visibleCatalogFields().contains(CatalogStoreField.Absence)) return@withTransaction null
            if (!dao.hasStates(scope)) return@withTransaction null
            val ownStore = session.profile.storeCode
            if (!access.allowsOtherStores && ownStore == null) return@withTransaction emptySet()
            dao.activeCheckPairs(scope, ownStore.takeUnless { access.allowsOtherStores }).toSet()
        }
    /**
     * Averages SSR across every store, without a transaction. Only finite positive values count.
     * For example, rows with 2.0, 4.0, null and 0.0 give (2.0 + 4.0) / 2 = 3.0.
     */
    suspend fun reportNetworkSsr(
        session: Session,
        articles: Set<String>,
    ): Map<String, Double> {
        if (articles.isEmpty() || !session.profile.canViewOtherStoresNoSales) return emptyMap()
        val scope = culinaryScope(endpoint, session)
        val access = dao.access(scope) ?: return emptyMap()
        // Both the other-store permission and SSR visibility are required, on top of the profile
        // flag checked above.
        if (!access.allowsOtherStores || !access.ssrVisible) return emptyMap()
        return articles
            .chunked(100)
            .flatMap { dao.statesForArticles(scope, null, it) }
            .filter { row -> row.ssr?.let { ssr -> ssr.isFinite() && ssr > 0.0 } == true }
            .groupBy { row -> row.productId }
            .mapValues { rows -> rows.value.mapNotNull { it.ssr }.average() }
    }


    /**
     * Null means unavailable. A user lacking either the other-store access or the profile's
     * no-sales flag may only ask about their own store.
     */
    suspend fun cachedNoSalesProducts(
        session: Session,
        store: String,
        articles: List<String>
    ): Map<String, NoSalesProduct>? {
        return database.withTransaction {
            val catalogScope = culinaryScope(endpoint, session)
            val access = dao.access(catalogScope) ?: return@withTransaction null
            // For example, all-store access without canViewOtherStoresNoSales, asking about a
            // store other than the own one, gives null.
            if ((!access.allowsOtherStores || !session.profile.canViewOtherStoresNoSales) &&
                session.profile.storeCode != store
            ) return@withTransaction null
            val fields = access.visibleCatalogFields()
            if (CatalogStoreField.Absence !in fields) return@withTransaction null
            if (!dao.hasStates(catalogScope)) return@withTransaction null
            val rows = articles.distinct().chunked(100).flatMap { chunk ->
                dao.statesForArticles(catalogScope, store, chunk)
            }.filter { !it.absence.isNullOrBlank() }
            val ownerScope = session.noSalesScope(endpoint)
            // Only rows with a non-blank absence value become products. If two rows share an id,
            // the later one wins.
            rows.associate { state ->
                // The receipt quantity is only shown together with a visible receipt date.
                val receiptDate = state.receiptDate.takeIf { CatalogStoreField.ReceiptDate in fields }
                // Each product carries the no-sales scope of the session. Fields not listed in the
                // access are set to null.
                state.productId to NoSalesProduct(
                    ownerScope, store, state.productId, state.stock,
                    state.price.takeIf { CatalogStoreField.Price in fields },
                    state.ssr.takeIf { CatalogStoreField.Ssr in fields },
                    state.status.takeIf { CatalogStoreField.Status in fields },
                    receiptDate,
                    state.receiptQuantity.takeIf { receiptDate != null && CatalogStoreField.ReceiptQuantity in fields }
                )
            }
        }
    }

    /**
     * Maps each allowed store to the product ids with active checks. Every allowed store appears,
     * with an empty set when it has none.
     */
    suspend fun cachedNoSalesProductIds(
        session: Session,
        stores: Set<String>,
        articles: List<String>
    ): Map<String, Set<String>> {
        return database.withTransaction {
            val catalogScope = culinaryScope(endpoint, session)
            val access = dao.access(catalogScope) ?: return@withTransaction emptyMap()
            if (CatalogStoreField.Absence !in access.visibleCatalogFields()) return@withTransaction emptyMap()
            if (!dao.hasStates(catalogScope)) return@withTransaction emptyMap()
            // Without both permissions, the requested stores shrink to the own store, or to
            // nothing.
            val storeList = if (access.allowsOtherStores && session.profile.canViewOtherStoresNoSales) stores
                else stores.filter { it == session.profile.storeCode }
            if (storeList.isEmpty()) return@withTransaction emptyMap()
            val articleChunks = articles.distinct().chunked(100)
            // Queries the cross product of the chunks. For example, 150 stores and 250 articles
            // make 2 × 3 = 6 DAO calls.
            val rows = storeList.chunked(100).flatMap { storeChunk ->
                articleChunks.flatMap { articleChunk -> dao.activeCheckPairs(catalogScope, storeChunk, articleChunk) }
            }.groupBy({ it.store }, { it.product })
            storeList.associateWith { rows[it].orEmpty().toSet() }
        }
    }


    /**
     * Builds the stock view: the stores the user may pick, with their entry counts, and the items
     * of the effective store. Returns null without an access row.
     */
    suspend fun read(session: Session, selected: String?, assignedTitle: String?): StockActualizationView? {
        val scopeKey = culinaryScope(endpoint, session)
        val profileStore = session.profile.storeCode
        return database.withTransaction {
            val access = dao.access(scopeKey) ?: return@withTransaction null
            val counts = dao.counts(scopeKey).associate { it.store to it.total }
            val allAvailableStores = stores.directory(session)
            // A confined user with a store code sees only that store. It is synthesized from
            // assignedTitle or the code itself when the directory lacks it.
            val availableStores = (if (access.allowsOtherStores || profileStore == null) {
                allAvailableStores
            } else {
                val fallback = allAvailableStores.firstOrNull { it.code == profileStore }
                    ?: StoreSnapshot(
                        endpoint = endpoint,
                        organization = session.profile.organization,
                        actorId = session.profile.id,
                        code = profileStore,
                        title = assignedTitle ?: profileStore,
                    )
                listOf(fallback)
            }).mapNotNull { store ->
                val total = counts[store.code] ?: 0
                // With all-store access, stores with no entries are dropped. Without it, every
                // listed store is kept even at zero.
                if (total > 0 || !access.allowsOtherStores) StockActualizationStore(store, total) else null
            }.sortedWith(
                // The profile's own store first, then the stores with the most entries.
                compareBy<StockActualizationStore> { it.store.code != profileStore }
                    .thenByDescending { it.count }
                    .thenBy { it.store.code }
            )
            // A selection outside the list yields no store and no items. For example, "S9" when
            // only S1 and S2 are listed. A confined user always gets the profile store, which may
            // be null.
            val effectiveStore = if (access.allowsOtherStores) {
                selected.takeIf { store -> availableStores.any { it.store.code == store } }
            } else {
                profileStore
            }
            val items = effectiveStore?.let {
                dao.items(
                    scope = scopeKey,
                    catalogScope = catalog.stockScope(session, it.takeUnless { access.allowsOtherStores }),
                    store = it,
                    assigned = profileStore,
                    priceVisible = access.priceVisible,
                    receiptVisible = access.receiptVisible,
                    ssrVisible = access.ssrVisible,
                )
            } ?: emptyList()
            StockActualizationView(access.allowsOtherStores, availableStores, items)
        }
    }

    // Syncs the stock catalog under the lock and stages the downloaded state in the cache directory.
    suspend fun refresh(session: Session, reuseCurrent: Boolean): CatalogSyncResult = lock.withLock {
        val scope = culinaryScope(endpoint, session)
        try {
            // May throw AuthException or IOException, which are handled at the end. It may also
            // already have saved a changed access row, and stored is the row as it was before.
            val (access, stored, visible) = readCatalogAccess(session, scope)
            val generation = api.catalogGeneration(session)
            // While the server is importing, nothing is touched and the cache keeps its old data.
            if (generation.importing) return@withLock CatalogSyncResult.Importing
            // The existing data is reused only when a stored row exists, it matches the fresh
            // access once its sync marker is cleared, and needsRefresh says the stored generation
            // is still current.
            val unchanged = reuseCurrent && stored != null && stored.copy(
                generation = null,
                synchronizedAt = 0
            ) == access && !ProductCatalog.needsRefresh(
                CatalogStamp(scope, stored.generation, stored.synchronizedAt),
                generation,
                System.currentTimeMillis()
            )
            if (unchanged) return@withLock CatalogSyncResult.Current
            stores.refreshDirectory(session)
            val products = catalog.refreshForStock(session, access.assignedOnly, visible)
            // Any product-sync result other than Current or Updated stops here. AccessDenied also
            // wipes the scope.
            if (
                products != CatalogSyncResult.Current &&
                products != CatalogSyncResult.Updated
            ) return@withLock if (products == CatalogSyncResult.AccessDenied) {
                revoke(scope)
                CatalogSyncResult.AccessDenied
            } else products
            // States are staged in a temp file in the cache directory, created on the IO
            // dispatcher.
            val staged = withContext(Dispatchers.IO) {
                File.createTempFile("stock-state-", ".binary", cache)
            }
            return@withLock try {
                api.downloadProductStoreStates(session, access.assignedOnly, staged)
                val after = api.catalogGeneration(session)
                // If an import started, or the file date moved during the download, the download
                // is not applied and Importing is returned.
                if (after.importing || after.fileDate != generation.fileDate) CatalogSyncResult.Importing
                else {
                    // The access is saved with the new file date and the current time. The next
                    // reuse check compares against these values.
                    replace(
                        scope,
                        access.assignedOnly,
                        access.copy(
                            generation = after.fileDate,
                            synchronizedAt = System.currentTimeMillis()
                        ),
                        visible,
                        staged
                    )
                    CatalogSyncResult.Updated
                }
            } finally {
                // NonCancellable lets the temp file be deleted even when the coroutine was
                // cancelled.
                withContext(NonCancellable + Dispatchers.IO) { staged.delete() }
            }
        } catch (e: AuthException) {
            // Denial and invalid credentials wipe the cached scope. Other auth failures report
            // Unavailable and keep the cache.
            if (
                e.reason == AuthFailure.AccessDenied ||
                e.reason == AuthFailure.InvalidCredentials
            ) {
                revoke(scope)
                CatalogSyncResult.AccessDenied
            } else CatalogSyncResult.Unavailable
        } catch (e: IOException) {
            // Network or file errors keep the existing cache and report Unavailable.
            CatalogSyncResult.Unavailable
        }
    }

    // This file is an excerpt: part of the class StockActualizationRepository, covering the
    // revalidation of cached catalog access under its lock and the reading of store access.
    // Members declared in other parts that this code uses:
    //   private suspend fun applyConfirmedFieldRevocations(session: Session, scope: String)
    //   private suspend fun revoke(scope: String)
    //   private class CatalogAccessRead

    /**
     * Refetches the access of an already-cached catalog while holding the lock.
     *
     * Nothing happens when the catalog has no cached access. An access denial or
     * invalid credentials revoke the catalog cache; other auth failures are ignored.
     */
    suspend fun revalidateCachedCatalogAccess(session: Session) {
        lock.withLock {
            val scope = culinaryScope(endpoint, session)
            // This return leaves the suspend function from inside withLock, which releases the
            // lock.
            if (dao.access(scope) == null) return
            try {
                // The result is discarded. The call matters for the access row it saves when
                // permissions changed.
                readCatalogAccess(session, scope)
                return
            } catch (error: AuthException) {
                if (error.reason != AuthFailure.AccessDenied && error.reason != AuthFailure.InvalidCredentials) {
                    return
                }
            }
            revoke(scope)
        }
    }

    /**
     * Reads the store columns this account can see and caches them. If the server can't be
     * asked whether other stores are visible, only already-confirmed field revocations are applied.
     */
    private suspend fun readCatalogAccess(session: Session, scope: String): CatalogAccessRead {
        val allowsOtherStores = try {
            api.canViewOtherStores(session)
        } catch (error: AuthException) {
            // Only an Unavailable reason applies the stored revocations. The error is rethrown
            // either way, so callers still see it.
            if (error.reason == AuthFailure.Unavailable) applyConfirmedFieldRevocations(session, scope)
            throw error
        } catch (error: IOException) {
            applyConfirmedFieldRevocations(session, scope)
            throw error
        }
        val assignedStore = if (allowsOtherStores) null else session.profile.storeCode
        // A confined user needs a non-blank store code. A null or blank code is treated as denial.
        if (!allowsOtherStores && assignedStore.isNullOrBlank()) throw AuthException(AuthFailure.AccessDenied)
        if (assignedStore != null) {
            // When confined, the scope is narrowed to the assigned store in its own transaction
            // before the visible metrics are fetched.
            database.withTransaction {
                dao.restrictTo(scope, assignedStore)
                val current = dao.access(scope) ?: return@withTransaction
                // Only rewrite the row when it is not already limited to this store.
                if (current.allowsOtherStores || current.assignedOnly != assignedStore) {
                    dao.saveAccess(
                        current.copy(
                            allowsOtherStores = false,
                            assignedOnly = assignedStore,
                        )
                    )
                }
            }
        }
        // Each flag follows one probed key. For example, {"ssr", "status"} gives ssrVisible and
        // statusVisible true, and price, receipt and daily sales false.
        val probed = api.visibleCatalogMetrics(session)
        val newAccess = StockActualizationAccess(
            scope = scope,
            allowsOtherStores = allowsOtherStores,
            priceVisible = probed.contains("sale_price"),
            receiptVisible = probed.contains("last_receipt_date"),
            ssrVisible = probed.contains("ssr"),
            statusVisible = probed.contains("status"),
            catalogFields = CatalogStoreField.fromKeys(probed).joinToString(",") { it.key },
            assignedOnly = assignedStore,
            dailySalesVisible = probed.contains("daily_sales"),
        )
        // Returns the row as it was before this call. Only an existing row is overwritten here.
        // With nothing cached, no row is saved, and replace writes it during refresh.
        val previousAccess = database.withTransaction {
            dao.access(scope).also {
                // The sync marker is left out of the comparison.
                if (it != null && it.copy(generation = null, synchronizedAt = 0L) != newAccess) {
                    dao.saveAccess(newAccess)
                }
            }
        }
        return CatalogAccessRead(newAccess, previousAccess, probed)
    }

    /**
     * Can only narrow visibility: each stored flag and field stays on only if the server still
     * reports its key. For example, priceVisible true without "sale_price" becomes false. The
     * other-store permission and the store restriction are left as they are.
     */
    private suspend fun applyConfirmedFieldRevocations(session: Session, scope: String) {
        val confirmed = dao.access(scope) ?: return
        val visible = api.visibleCatalogMetrics(session)
        val updated = confirmed.copy(
            priceVisible = confirmed.priceVisible && "sale_price" in visible,
            receiptVisible = confirmed.receiptVisible && "last_receipt_date" in visible,
            ssrVisible = confirmed.ssrVisible && "ssr" in visible,
            dailySalesVisible = confirmed.dailySalesVisible && "daily_sales" in visible,
            statusVisible = confirmed.statusVisible && "status" in visible,
            catalogFields = confirmed.visibleCatalogFields().filter { it.key in visible }.joinToString(",") { it.key }
        )
        // An unchanged row is not written, so its sync marker survives.
        if (updated == confirmed) return
        // The stored access is saved with its sync marker reset.
        dao.saveAccess(updated.copy(generation = null, synchronizedAt = 0L))
    }

    /**
     * Clears the scope's states and rewrites them from the staged file, saving the access last,
     * all in one transaction. A failure or cancellation rolls the whole replacement back.
     */
    private suspend fun replace(
        scope: String,
        storeKey: String?,
        access: StockActualizationAccess,
        visibleFields: Set<String>,
        file: File
    ) = database.withTransaction {
        dao.clearStates(scope)
        // The transaction's context is captured so each row can check for cancellation.
        val write = coroutineContext
        val pending = ArrayList<StockActualizationState>(100)
        BinaryRows.read(file.inputStream()) { row ->
            write.ensureActive()
            pending += StockActualizationState.fromRow(scope, storeKey, row, visibleFields)
            // Inserts happen in batches of 100. For example, 250 rows insert 100 and 100 inside
            // the loop and the last 50 after it.
            if (pending.size == 100) {
                dao.insert(pending)
                pending.clear()
            }
        }
        if (pending.isNotEmpty()) dao.insert(pending)
        dao.saveAccess(access)
    }

    /**
     * Access and states are cleared together, so a scope never keeps states without the access
     * that filters them.
     */
    private suspend fun revoke(scope: String) {
        database.withTransaction {
            dao.clearAccess(scope)
            dao.clearStates(scope)
        }
    }

    /**
     * Holds the fresh access, the row stored before it, and the raw metric keys. refresh
     * destructures them in this order.
     */
    private data class CatalogAccessRead(
        val access: StockActualizationAccess,
        val previous: StockActualizationAccess?,
        val visible: Set<String>
    )
}
