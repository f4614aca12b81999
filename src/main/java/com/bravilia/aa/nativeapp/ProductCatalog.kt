/*
 * Keeps a per-account product catalog in the local Room database and answers catalog screens with
 * SQLite queries built at runtime. Every stored row is keyed by a scope string made from the
 * endpoint, organization, profile id and store. Per-store metrics live in
 * stock_actualization_state, and the user's visibility rules live in stock_actualization_access,
 * both reached through the culinaryScope value. Query methods build SQL text and a positional
 * argument list side by side, so fragments must be appended in the same order as their
 * placeholders. Sync methods take syncLock, download a binary snapshot and replace a scope's rows
 * in one transaction, writing the CatalogStamp last; importFlutter seeds an empty scope from local
 * files the same way.
 */
package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import androidx.sqlite.db.SimpleSQLiteQuery
import com.bravilia.aa.nativeapp.sync.BinaryRows
import java.io.File
import java.io.IOException
import kotlin.text.HexFormat
import kotlin.text.toHexString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * endpoint becomes part of every scope key and of the stored store-directory rows, and
 * cacheDirectory holds the temporary snapshot downloads.
 */
class ProductCatalog(
    private val database: SessionDatabase,
    private val api: AuthApi,
    private val endpoint: String,
    private val cacheDirectory: File,
) {
    internal val dao = database.products()
    /**
     * Serializes snapshot replacement and base-price removal within this instance, so two
     * clear-and-insert transactions for a scope never interleave.
     */
    private val syncLock = Mutex()

    /**
     * Returns one page of up to PageSize products without counting them; a non-null store keeps
     * only products that have a state row in that store.
     */
    suspend fun page(session: Session, query: String, offset: Int = 0, store: String? = null): List<CatalogProduct> =
        loadPage(session, CatalogQuery(query, store = store), offset, total = false).products

    /**
     * The page and its count run in one transaction so both read the same data. The total is asked
     * for only at offset 0, which lets loadPage reuse a short page's size as the count.
     */
    suspend fun browse(session: Session, query: CatalogQuery, offset: Int): CatalogResults =
        database.withTransaction { loadPage(session, query, offset, total = offset == 0) }

    /**
     * Loads from offset 0 without a total; when the query names a subgroup, loadPage adds no
     * LIMIT, so the whole subgroup comes back.
     */
    suspend fun subgroupProducts(session: Session, query: CatalogQuery): List<CatalogProduct> =
        loadPage(session, query, 0, total = false).products

    /**
     * Ranks the given article ids by the chosen sort and returns each id's zero-based position.
     * Candidates come from both the profile's default scope and the given store's scope. Price
     * always uses the rounded per-store maximum, because storeIncluded is fixed to true.
     */
    suspend fun reportSortOrder(
        session: Session,
        store: String?,
        articles: Set<String>,
        sort: CatalogSort,
    ): Map<String, Int> {
        if (articles.isEmpty()) return emptyMap()
        val access = culinaryScope(endpoint, session)
        val arguments = mutableListOf<Any?>()
        // PriceDelta compares prices across stores, so it ignores the requested store and falls
        // back to the profile's catalog store in the call below.
        val sortMetricStore = if (sort.field == CatalogSortField.PriceDelta) null else store
        val expression = sortExpression(
            sort.field,
            access,
            sortMetricStore ?: session.profile.catalogStore,
            storeIncluded = true,
            arguments,
        )
        // Price has no ELSE branch in sortExpression, so hidden or missing prices are NULL;
        // ordering on "sortValue IS NULL" first puts those rows last in either direction.
        val nulls = if (sort.field == CatalogSortField.Price) "sortValue IS NULL, " else ""
        val direction = if (sort.descending) "DESC" else "ASC"
        // Arguments follow placeholder order: the sort expression sits in the SELECT list, so its
        // values were added first; then come the join scope, the two candidate scopes and the
        // article list.
        arguments += access
        arguments += scope(session)
        arguments += scope(session, store)
        // Ids are matched as comma-wrapped uppercase hex, so an id that contains a comma cannot
        // split the list. SQLite's hex() of a text id gives the same uppercase hex of its UTF-8
        // bytes; for example, id A1 becomes 4131, matched inside ,4131,.
        arguments += articles.joinToString(prefix = ",", postfix = ",", separator = ",") {
            it.encodeToByteArray().toHexString(HexFormat.UpperCase)
        }
        val rows = dao.search(SimpleSQLiteQuery(
            """
                SELECT p.*, $expression AS sortValue
                FROM product_snapshot AS p
                LEFT JOIN stock_actualization_access AS a ON a.scope = ?
                WHERE p.scope IN (?, ?) AND p.active = 1
                    AND instr(?, ',' || hex(p.id) || ',') > 0
                ORDER BY $nulls sortValue $direction, p.sortName, p.id
            """.trimIndent(),
            arguments.toTypedArray(),
        ))
        // A product present in both scopes comes back twice; distinctBy keeps its first,
        // best-ranked row before the positions are numbered.
        return rows.distinctBy { it.id }.mapIndexed { index, product -> product.id to index }.toMap()
    }

    /**
     * Builds the page query as SELECT with an optional sortValue, the shared FROM/WHERE from
     * selectProducts, then ORDER BY and LIMIT. The count query reuses the same FROM/WHERE with
     * base.values only.
     */
    private suspend fun loadPage(
        session: Session,
        query: CatalogQuery,
        offset: Int,
        total: Boolean,
    ): CatalogResults {
        val search = CatalogSearch.parse(query.text)
        val store = query.store
        // A barcode search outside a subgroup drops the sort, since it fetches a single product.
        val sort = query.sort?.takeIf { search.barcode == null || query.subgroup != null }
        val access = culinaryScope(endpoint, session)
        // Only non-Name sorts read the access table through alias a, so only they force
        // selectProducts to join it.
        val sorted = sort != null && sort.field != CatalogSortField.Name
        val base = selectProducts(session, query, search, sorted)
        val arguments = mutableListOf<Any?>()
        val select = buildString {
            append("SELECT p.*")
            if (sort != null) {
                // An explicit store wins; otherwise metricStore picks the profile store, or the
                // subgroup's restriction inside a subgroup.
                val metricStore = if (store != null) store else metricStore(session, query)
                val sortStore = when (sort.field) {
                    // sortExpression returns a constant 0.0 for Margin without a store, so Margin
                    // falls back to the profile's own store code.
                    CatalogSortField.Margin -> metricStore ?: session.profile.storeCode
                    CatalogSortField.PriceDelta -> restrictedStore(session, query)
                    CatalogSortField.Price -> metricStore
                    else -> query.subgroupRankStore ?: metricStore
                }
                append(", ")
                // The sort expression's placeholders come before the FROM clause, so its values
                // must enter arguments before base.values.
                append(sortExpression(sort.field, access, sortStore, store != null, arguments))
                append(" AS sortValue")
            }
            append(base.sql)
            arguments.addAll(base.values)
        }
        val ordering = buildString {
            append(" ORDER BY ")
            if (sort != null) {
                if (sort.field == CatalogSortField.Price) append("sortValue IS NULL, ")
                append(if (sort.descending) "sortValue DESC, " else "sortValue ASC, ")
            }
            // sortName and then id break ties, so successive offsets page through a stable order;
            // a plain barcode lookup is ordered by id alone.
            if (search.barcode == null || query.subgroup != null) append("p.sortName, ")
            append("p.id")
            // Subgroup queries are not paged, and a barcode lookup outside a subgroup fetches one
            // row.
            if (query.subgroup == null) {
                append(" LIMIT ? OFFSET ?")
                arguments += if (search.barcode == null) PageSize else 1
                arguments += offset
            }
        }
        val page = dao.search(SimpleSQLiteQuery(select + ordering, arguments.toTypedArray()))
        // When total is set, a short page means every match already came back; for example, 37
        // rows at offset 0 give a count of 37 with no second query. Otherwise COUNT(*) runs over
        // base.sql, whose values hold no sort or LIMIT arguments.
        val count = when {
            !total -> null
            page.size < PageSize -> page.size
            else -> dao.count(SimpleSQLiteQuery("SELECT COUNT(*)${base.sql}", base.values.toTypedArray()))
        }
        return CatalogResults(page, count)
    }

    /**
     * Returns the FROM/WHERE tail shared by the page, count and facet queries, with its values in
     * placeholder order. requiresState adds the access join that sort and visibility conditions
     * reference through alias a.
     */
    private fun selectProducts(
        session: Session,
        query: CatalogQuery,
        search: CatalogSearch,
        requiresState: Boolean,
    ): ProductSelection {
        val access = culinaryScope(endpoint, session)
        // This store drives the state filters: the explicit store, else the profile store outside
        // a subgroup, else the subgroup's restriction; null means any store.
        val store = query.store ?: metricStore(session, query)
        val filters = query.filters
        val arguments = mutableListOf<Any?>()
        val sql = buildString {
            append(" FROM product_snapshot AS p")
            if (requiresState || filters.count > 0) {
                append(" LEFT JOIN stock_actualization_access AS a ON a.scope = ?")
                arguments += access
            }
            append(" WHERE p.scope = ? AND p.active = 1")
            // Without a subgroup, rows come from the profile's default scope; with one, they come
            // from the chosen store's scope.
            arguments += if (query.subgroup == null) scope(session) else scope(session, store)
            query.subgroup?.let {
                append(" AND p.subgroup2 = ?")
                arguments += it
            }
            // An explicit store keeps only products that have a state row there.
            query.store?.let {
                append(""" AND EXISTS (SELECT 1 FROM stock_actualization_state AS s WHERE s.scope = ? AND s.store = ? AND s.productId = p.id)""")
                arguments += access
                arguments += it
            }
            if (filters.onlyInStock) {
                appendStateFilter(this, access, store, arguments, "s.stock > 0")
            }
            appendSearch(this, search, arguments, includeArticle = query.subgroup != null)
            // The filter panel's free text is parsed like the main query and adds further AND
            // conditions.
            appendSearch(this, CatalogSearch.parse(filters.term), arguments)
            for ((field, range) in filters.ranges) {
                // Each active range requires the matching visibility flag on the access row and
                // compares an aggregate over the product's state rows.
                if (!range.active) continue
                val condition = when (field) {
                    CatalogRangeField.Price -> "a.priceVisible = 1"
                    CatalogRangeField.Stock -> "a.scope IS NOT NULL"
                    CatalogRangeField.Markup -> "instr(',' || a.catalogFields || ',', ',markup,') > 0"
                    CatalogRangeField.Ssr -> "a.ssrVisible = 1"
                }
                val value = when (field) {
                    // Without a store, the average state price is used, falling back to basePrice
                    // when no state rows exist; with a store, the highest positive price is used,
                    // rounded to two places.
                    CatalogRangeField.Price -> if (query.store == null)
                        "COALESCE(AVG(s.price), p.basePrice)"
                    else "ROUND(MAX(CASE WHEN s.price > 0 THEN s.price END), 2)"
                    CatalogRangeField.Stock -> "COALESCE(SUM(s.stock), 0.0)"
                    // Markup is compared as 100 times the stored average; for example, an average
                    // of 0.25 falls inside a range of 20 to 30.
                    CatalogRangeField.Markup -> "100.0 * COALESCE(AVG(s.markup), 0.0)"
                    CatalogRangeField.Ssr -> "COALESCE(SUM(s.ssr), 0.0)"
                }
                append(" AND $condition AND (SELECT $value")
                appendStates(
                    this,
                    access,
                    if (field == CatalogRangeField.Ssr) query.subgroupRankStore ?: store else store,
                    arguments,
                )
                append(")")
                val minimum = range.minimum
                val maximum = range.maximum
                // Two bounds give an inclusive BETWEEN; a single bound gives >= or <=.
                when {
                    minimum != null && maximum != null -> {
                        append(" BETWEEN ? AND ?")
                        arguments += minimum
                        arguments += maximum
                    }
                    minimum != null -> {
                        append(" >= ?")
                        arguments += minimum
                    }
                    maximum != null -> {
                        append(" <= ?")
                        arguments += maximum
                    }
                }
            }
            appendFacetFilters(this, filters.facets, access, store, arguments)
        }
        return ProductSelection(sql, arguments)
    }

    /**
     * Adds one AND condition per facet that has selected values and skips empty sets. Values
     * within one facet match as alternatives through the comma-wrapped hex list.
     */
    private fun appendFacetFilters(
        builder: StringBuilder,
        filters: Map<CatalogFacet, Set<String>>,
        access: String,
        store: String?,
        arguments: MutableList<Any?>,
    ) {
        for ((facet, values) in filters) {
            if (values.isEmpty()) continue
            val expression = "instr(?, ',' || hex(${if (facet == CatalogFacet.Status) "s.status" else "p.${productColumn(facet)}"}) || ',') > 0"
            // Status lives on per-store state rows, so it needs statusVisible on the joined access
            // row and an EXISTS over the store's states. The subquery's scope and store values are
            // added before the hex list, because their placeholders come first.
            if (facet == CatalogFacet.Status) {
                builder.append(" AND a.statusVisible = 1")
                appendStateFilter(builder, access, store, arguments, expression)
            } else {
                builder.append(" AND ").append(expression)
            }
            arguments += values.joinToString(prefix = ",", postfix = ",", separator = ",") {
                it.encodeToByteArray().toHexString(HexFormat.UpperCase)
            }
        }
    }

    /**
     * Lists the distinct values of one facet under the current query and the other draft
     * selections. The facet's own selection is left out, so the choices do not shrink to what is
     * already picked. Results are sorted in Kotlin by String order.
     */
    suspend fun facet(
        session: Session,
        query: CatalogQuery,
        draft: Map<CatalogFacet, Set<String>>,
        facet: CatalogFacet,
    ): List<String> {
        val search = CatalogSearch.parse(query.text)
        val relevant = draft - facet
        // The access join is needed when Status is the listed facet or one of the applied ones,
        // since both read a.statusVisible.
        val selection = selectProducts(session, query, search, facet == CatalogFacet.Status || CatalogFacet.Status in relevant)
        val access = culinaryScope(endpoint, session)
        val store = restrictedStore(session, query)
        // This is the selection's own mutable list, so values appended below extend it in
        // placeholder order.
        val arguments = selection.values
        val relation = StringBuilder().apply {
            append(selection.sql)
            appendFacetFilters(this, relevant, access, store, arguments)
        }.toString()
        // Status values come from the state rows of allowed products, limited to the restricted
        // store when one applies.
        val sql = if (facet == CatalogFacet.Status) {
            buildString {
                append("SELECT DISTINCT s.status FROM (SELECT p.id")
                append(relation)
                append(" AND a.statusVisible = 1) AS allowed JOIN stock_actualization_state AS s ON s.scope = ? AND s.productId = allowed.id")
                arguments += access
                if (store != null) {
                    append(" AND s.store = ?")
                    arguments += store
                }
                append(" WHERE s.status IS NOT NULL AND s.status <> ''")
            }
        } else {
            // Other facets read a product column directly and drop NULL and empty values.
            val column = "p.${productColumn(facet)}"
            "SELECT DISTINCT $column$relation AND $column IS NOT NULL AND $column <> ''"
        }
        return dao.facet(SimpleSQLiteQuery(sql, arguments.toTypedArray())).sorted()
    }

    /**
     * Every token must appear as a substring of searchText, combined with AND; with
     * includeArticle, the lowercased id is searched too. The barcode is wrapped in commas so it
     * matches a whole comma-delimited entry of exactBarcodes.
     */
    private fun appendSearch(
        builder: StringBuilder,
        search: CatalogSearch,
        arguments: MutableList<Any?>,
        includeArticle: Boolean = false,
    ) {
        search.barcode?.let {
            builder.append(" AND instr(p.exactBarcodes, ?) > 0")
            arguments += ",$it,"
        }
        for (token in search.tokens) {
            builder.append(
                if (includeArticle) " AND instr(p.searchText || ' ' || lower(p.id), ?) > 0"
                else " AND instr(p.searchText, ?) > 0",
            )
            arguments += token
        }
    }

    /**
     * Adds an EXISTS test: at least one state row of the product, in the given store or in any
     * store when null, must satisfy condition.
     */
    private fun appendStateFilter(
        builder: StringBuilder,
        access: String,
        store: String?,
        arguments: MutableList<Any?>,
        condition: String,
    ) {
        builder.append(" AND EXISTS (SELECT 1")
        appendStates(builder, access, store, arguments)
        builder.append(" AND ").append(condition).append(")")
    }

    /**
     * Appends the FROM/WHERE of a correlated subquery over the current product's state rows in the
     * access scope. Callers put the SELECT list before it and may append more AND terms after.
     */
    private fun appendStates(
        builder: StringBuilder,
        access: String,
        store: String?,
        arguments: MutableList<Any?>,
    ) {
        builder.append(" FROM stock_actualization_state AS s WHERE s.scope = ? AND s.productId = p.id")
        arguments += access
        if (store != null) {
            builder.append(" AND s.store = ?")
            arguments += store
        }
    }

    /**
     * Status has no product column and throws here; every caller checks for Status before calling.
     */
    private fun productColumn(facet: CatalogFacet): String = when (facet) {
        CatalogFacet.Category -> "category"
        CatalogFacet.Subgroup1 -> "subgroup1"
        CatalogFacet.Subgroup2 -> "subgroup2"
        CatalogFacet.Manager -> "manager"
        CatalogFacet.Status -> error("Status is stored per store")
    }

    /**
     * Outside a subgroup, falls back to the profile's catalog store; inside a subgroup, only the
     * query's restriction applies, and null means every store.
     */
    private fun restrictedStore(session: Session, query: CatalogQuery): String? =
        if (query.subgroup == null) query.restrictedStore ?: session.profile.catalogStore else query.restrictedStore

    /**
     * Unlike restrictedStore, outside a subgroup it always uses the profile's catalog store and
     * ignores the query's restriction.
     */
    private fun metricStore(session: Session, query: CatalogQuery): String? =
        if (query.subgroup == null) session.profile.catalogStore else query.restrictedStore

    /**
     * Returns an SQL expression for one product's sort value and appends its placeholder values.
     * The value is a correlated subquery over state rows inside a CASE WHEN on the access row's
     * visibility, so a hidden metric becomes 0.0, or NULL for Price.
     */
    private fun sortExpression(
        field: CatalogSortField,
        access: String,
        store: String?,
        storeIncluded: Boolean,
        arguments: MutableList<Any?>,
    ): String {
        if (field == CatalogSortField.Name) return "p.sortName"
        // Without a store, Margin sorts as a constant, which leaves the order to the sortName and
        // id tie-breakers.
        if (field == CatalogSortField.Margin && store == null) return "0.0"
        val metric = when (field) {
            CatalogSortField.Price -> if (storeIncluded)
                "ROUND(MAX(CASE WHEN s.price > 0 THEN s.price END), 2)"
            else "COALESCE(AVG(s.price), p.basePrice)"
            // Across stores, the average counts only positive stock days; within one store, the
            // maximum is taken.
            CatalogSortField.StockDays -> if (store == null)
                "COALESCE(AVG(CASE WHEN s.stockDays > 0 THEN s.stockDays END), 0.0)"
            else "COALESCE(MAX(s.stockDays), 0.0)"
            // SUM over no rows is NULL, so a product without state rows in the access scope falls
            // back to baseQuantity when other stores are allowed, and to 0.0 otherwise.
            CatalogSortField.Stock -> if (store == null)
                "COALESCE(SUM(COALESCE(s.stock, 0.0)), CASE WHEN a.allowsOtherStores = 1 THEN p.baseQuantity END, 0.0)"
            else "COALESCE(SUM(s.stock), 0.0)"
            CatalogSortField.Markup -> "COALESCE(SUM(s.markup), 0.0)"
            // Margin text may use a decimal comma; for example, 12,5 is read as 12.5.
            CatalogSortField.Margin -> "COALESCE(MAX(CAST(REPLACE(s.margin, ',', '.') AS REAL)), 0.0)"
            CatalogSortField.Ssr -> "COALESCE(SUM(s.ssr), 0.0)"
            // Gives the percentage spread between the highest and lowest price; for example,
            // prices 80 and 100 give 25.0. The rows are limited below to stocked rows with a
            // positive price.
            CatalogSortField.PriceDelta -> "COALESCE(100.0 * (MAX(s.price) - MIN(s.price)) / MIN(s.price), 0.0)"
            CatalogSortField.Name -> error("Name uses the product index")
        }
        val allowed = when (field) {
            CatalogSortField.Price, CatalogSortField.PriceDelta -> "a.priceVisible = 1"
            // Stock stays visible when catalogFields is NULL, but an access row must exist.
            CatalogSortField.Stock -> "(a.catalogFields IS NULL OR instr(',' || a.catalogFields || ',', ',stock,') > 0) AND a.scope IS NOT NULL"
            CatalogSortField.Margin -> "instr(',' || a.catalogFields || ',', ',margin,') > 0"
            CatalogSortField.Markup -> "instr(',' || a.catalogFields || ',', ',markup,') > 0"
            CatalogSortField.Ssr -> "a.ssrVisible = 1"
            else -> "a.scope IS NOT NULL"
        }
        return buildString {
            append("CASE WHEN ").append(allowed).append(" THEN (SELECT ").append(metric)
            appendStates(this, access, store, arguments)
            if (field == CatalogSortField.PriceDelta) append(" AND s.stock > 0 AND s.price > 0")
            append(")")
            // Price keeps NULL for hidden values so callers can sort them last; every other metric
            // becomes 0.0.
            if (field != CatalogSortField.Price) append(" ELSE 0.0")
            append(" END")
        }
    }

    /**
     * Returns the lowest-id active product whose barcode list holds the exact code. Blank,
     * over-long or comma-containing codes return null at once, since a comma would break the
     * comma-delimited match.
     */
    suspend fun byBarcode(session: Session, barcode: String, store: String? = null): CatalogProduct? {
        if (barcode.isBlank() || barcode.length > 512 || barcode.contains(',')) return null
        val arguments = mutableListOf<Any?>(scope(session), ",$barcode,")
        val builder = StringBuilder("SELECT p.* FROM product_snapshot AS p WHERE p.scope = ? AND p.active = 1 AND instr(p.exactBarcodes, ?) > 0")
        if (store != null) {
            builder.append(
                """ AND EXISTS (SELECT 1 FROM stock_actualization_state AS s WHERE s.scope = ? AND s.store = ? AND s.productId = p.id)""",
            )
            arguments += culinaryScope(endpoint, session)
            arguments += store
        }
        builder.append(" ORDER BY p.id LIMIT 1")
        return dao.search(SimpleSQLiteQuery(builder.toString(), arguments.toTypedArray())).firstOrNull()
    }

    /**
     * Syncs the profile's catalog store; a non-null priceAllowed overrides the server's price
     * visibility.
     */
    suspend fun refresh(session: Session, force: Boolean, priceAllowed: Boolean? = null): CatalogSyncResult =
        syncLock.withLock {
            refreshLocked(session, force, priceAllowed, session.profile.catalogStore)
        }

    /**
     * Uses the profile's catalog store when it has one, and the requested store only otherwise.
     */
    suspend fun refreshForReport(session: Session, store: String?): CatalogSyncResult =
        syncLock.withLock { refreshLocked(session, force = false, includePrice = null, store = reportStore(session, store)) }

    /**
     * The caller's visible metric names replace the server lookup, and prices are kept only when
     * sale_price is among them.
     */
    suspend fun refreshForStock(session: Session, store: String?, visible: Set<String>): CatalogSyncResult =
        syncLock.withLock {
            refreshLocked(session, false, visible.contains("sale_price"), store, visible)
        }

    fun stockScope(session: Session, store: String?): String = scope(session, store)

    /**
     * Ids are looked up 100 at a time; if a product comes back twice, associateBy keeps the last
     * row.
     */
    suspend fun stockProducts(session: Session, store: String?, ids: List<String>): Map<String, CatalogProduct> =
        ids.chunked(100)
            .flatMap { dao.activeProducts(scope(session, store), it) }
            .associateBy(CatalogProduct::id)

    suspend fun stockSubgroup(session: Session, store: String?, name: String): List<CatalogProduct> =
        dao.subgroup(scope(session, store), name)

    suspend fun snapshotStamp(session: Session): CatalogStamp? =
        dao.stamp(scope(session))

    suspend fun activeProduct(session: Session, id: String): CatalogProduct? =
        dao.activeProduct(scope(session), id)

    suspend fun activeSubgroups(session: Session, names: List<String>): List<CatalogProduct> =
        if (names.isEmpty()) emptyList() else dao.subgroups(scope(session), names)

    suspend fun reportProduct(session: Session, store: String?, id: String): CatalogProduct? =
        dao.activeProduct(scope(session, reportStore(session, store)), id)

    suspend fun reportSubgroup(session: Session, store: String?, name: String): List<CatalogProduct> =
        dao.subgroup(scope(session, reportStore(session, store)), name)

    /**
     * The profile's catalog store takes precedence over the requested one.
     */
    private fun reportStore(session: Session, requested: String?): String? =
        session.profile.catalogStore ?: requested

    /**
     * Base prices are read from the default scope in chunks of 100 ids.
     */
    suspend fun basePrices(session: Session, ids: List<String>): Map<String, Double> =
        ids.chunked(100).flatMap { dao.basePrices(scope(session), it) }.associate { it.id to it.basePrice }

    /**
     * Runs under syncLock, so it cannot interleave with a snapshot replacement.
     */
    suspend fun hideBasePrices(session: Session): Unit = syncLock.withLock {
        hideBasePrices(scope(session))
    }

    /**
     * Does nothing when no snapshot exists or prices are already excluded. Otherwise it clears
     * base prices and updates the stamp in one transaction, so the rows and the stamp agree.
     */
    private suspend fun hideBasePrices(scope: String): Unit = database.withTransaction {
        val stamp = dao.stamp(scope) ?: return@withTransaction
        if (stamp.priceIncluded != true) return@withTransaction
        dao.clearBasePrices(scope)
        dao.writeStamp(stamp.copy(priceIncluded = false))
    }

    /**
     * Runs on the IO dispatcher. Returns Importing when the server is mid-import, Current when the
     * stamp is fresh, Updated after replacing the scope's rows, AccessDenied after clearing them,
     * and Unavailable on other auth or I/O failures.
     */
    private suspend fun refreshLocked(
        session: Session,
        force: Boolean,
        includePrice: Boolean?,
        store: String?,
        visible: Set<String>? = null,
    ): CatalogSyncResult = withContext(Dispatchers.IO) {
        val scope = scope(session, store)
        try {
            // If the metric list cannot be read, every metric is treated as hidden.
            val metrics = visible ?: try {
                api.visibleCatalogMetrics(session)
            } catch (_: AuthException) {
                emptySet()
            }
            val price = includePrice ?: metrics.contains("sale_price")
            // Quantities and minimum stock are kept only in the store-less snapshot, and only when
            // visible.
            val stock = store == null && metrics.contains("stock")
            val minimum = store == null && metrics.contains("min_stock")
            // This cleanup runs before any network call, so the hidden fields are gone even if the
            // download later fails.
            if (!(price && stock && minimum)) {
                database.withTransaction {
                    // Drops stored products that carry fields the user may no longer see.
                    val stamp = dao.stamp(scope)
                    if (stamp != null && (
                            !price && stamp.priceIncluded == true ||
                                !stock && stamp.quantityIncluded == true ||
                                !minimum && stamp.minimumIncluded == true
                            )
                    ) {
                        dao.clearProducts(scope)
                    }
                }
            }
            // The generation is read before and after the download to detect an import that ran in
            // between.
            val before = api.catalogGeneration(session)
            if (before.importing) return@withContext CatalogSyncResult.Importing
            val stamp = dao.stamp(scope)
            val now = System.currentTimeMillis()
            // A sync is skipped only when the stored flags equal the current visibility and
            // needsRefresh finds the stamp fresh; force or any flag change always downloads.
            if (!force && stamp != null && stamp.priceIncluded == price && stamp.quantityIncluded == stock &&
                stamp.minimumIncluded == minimum && !needsRefresh(stamp, before, now)
            ) {
                return@withContext CatalogSyncResult.Current
            }
            val directory = File(cacheDirectory, "product-sync").apply { mkdirs() }
            // Leftover downloads from earlier runs are deleted before a new temporary file is
            // created.
            directory.listFiles()?.filter { it.name.startsWith("products-") }?.forEach { it.delete() }
            val temporary = File.createTempFile("products-", ".binary", directory)
            try {
                api.downloadProducts(session, store, temporary)
                val after = api.catalogGeneration(session)
                // A changed fileDate or a running import means the file may not belong to one
                // generation, so it is discarded and the stored rows stay.
                if (after.importing || before.fileDate != after.fileDate) {
                    CatalogSyncResult.Importing
                } else {
                    applySnapshot(scope, after.fileDate, temporary, price, stock, minimum)
                    CatalogSyncResult.Updated
                }
            } finally {
                // The temporary file is removed whether the download, the check or the apply
                // succeeds or throws.
                temporary.delete()
            }
        } catch (error: AuthException) {
            // Only AccessDenied wipes the scope; other auth failures leave the stored rows
            // untouched.
            if (error.reason != AuthFailure.AccessDenied) return@withContext CatalogSyncResult.Unavailable
            database.withTransaction {
                dao.clearProducts(scope)
            }
            CatalogSyncResult.AccessDenied
        } catch (_: IOException) {
            CatalogSyncResult.Unavailable
        }
    }

    /**
     * Seeds an empty scope once from a local export under supportDirectory. The organization must
     * match the lowercase letter, digit, underscore and hyphen pattern before it becomes a path
     * segment. Each file must be a regular file whose canonical path equals its given path, so
     * files reached through symbolic links are skipped.
     */
    suspend fun importFlutter(session: Session, supportDirectory: File) {
        val profile = session.profile
        if (!profile.canSearch || !Regex("[a-z0-9_-]+").matches(profile.organization)) return
        val scope = scope(session)
        if (dao.stamp(scope) != null) return
        val directory = File(supportDirectory.canonicalFile, "orgs/${profile.organization}/json_data")
        val products = File(directory, "products.bin")
        val stores = File(directory, "stores.bin")
        if (!products.isFile || products.canonicalFile != products || !stores.isFile || stores.canonicalFile != stores) return
        val allStores = readStoreDirectory(stores.inputStream())
        val catalogStore = profile.catalogStore
        // With a catalog store, only that store's entry is kept, and the import stops if it is
        // absent.
        val selectedStores = catalogStore?.let { selected ->
            allStores.filterKeys { it == selected }
        } ?: allStores
        if (selectedStores.isEmpty()) return
        // With a catalog store, only products that have a state row for that store are imported;
        // without one, this stays null and every product is kept.
        val visibleProducts = catalogStore?.let { selected ->
            val state = File(directory, "product_store_state.bin")
            if (!state.isFile || state.canonicalFile != state) return
            buildSet {
                currentCoroutineContext().let { context ->
                    BinaryRows.read(state.inputStream()) { row ->
                        context.ensureActive()
                        if (row["store_code"] == selected) productText(row, "product_id")?.let { add(it) }
                    }
                }
            }
        }
        syncLock.withLock {
            // The stamp is checked again while holding the lock, so a catalog synced meanwhile is kept.
            if (dao.stamp(scope) != null) return
            // Imported rows carry no price, quantity or minimum fields and no fileDate, so
            // needsRefresh or the flag comparison in refreshLocked treats them as stale on the
            // next sync.
            applySnapshot(scope, fileDate = null, products, false, false, false, visibleProducts, imported = true)
        }
        val snapshots = database.storeSnapshots()
        // The store list is written only when none is stored yet for this account.
        if (snapshots.directory(endpoint, profile.organization, profile.id).isNotEmpty()) return
        snapshots.insert(selectedStores.map { (code, name) ->
            StoreSnapshot(endpoint, profile.organization, profile.id, code, name)
        })
    }

    /**
     * Replaces every row of scope with the file's rows in one transaction and writes the stamp
     * last. Rows are inserted in batches of PageSize; for example, 250 rows become inserts of 100,
     * 100 and a final 50. Any exception, including a row without an id or cancellation, rolls back
     * to the previous rows.
     */
    private suspend fun applySnapshot(
        scope: String,
        fileDate: String?,
        file: File,
        includePrice: Boolean,
        includeQuantities: Boolean,
        includeMinimum: Boolean,
        products: Set<String>? = null,
        imported: Boolean = false,
    ): Unit = database.withTransaction {
        dao.clearProducts(scope)
        val context = currentCoroutineContext()
        val batch = ArrayList<CatalogProduct>(PageSize)
        BinaryRows.read(file.inputStream()) { row ->
            context.ensureActive()
            val id = productText(row, "id") ?: throw IOException("Missing product id")
            // When products is given, rows outside that set are skipped.
            if (products != null && id !in products) return@read
            batch += CatalogProduct.fromRow(scope, row, includePrice, includeQuantities, includeMinimum)
            if (batch.size == PageSize) {
                dao.insertBatch(batch)
                batch.clear()
            }
        }
        if (batch.isNotEmpty()) dao.insertBatch(batch)
        // Imported snapshots store 0 instead of the current time.
        dao.writeStamp(
            CatalogStamp(scope, fileDate, if (imported) 0 else System.currentTimeMillis(), includePrice, includeQuantities, includeMinimum),
        )
    }

    /**
     * Runs in one transaction so the base counts and the queued adjustment read the same data.
     * Queued products that the DAO counts as unassigned are added to the clustered total, checked
     * in chunks of 400 ids.
     */
    suspend fun countClusters(session: Session, queuedProducts: Set<String>): CatalogClusterCounts =
        database.withTransaction {
            val scope = sessionScope(session)
            val base = dao.clusterCounts(scope)
            val uncategorized = queuedProducts.chunked(400).sumOf {
                dao.unassignedClusterCount(scope, it)
            }
            base.copy(clustered = base.clustered + uncategorized)
        }

    internal fun sessionScope(session: Session) = scope(session)

    suspend fun saveCluster(session: Session, product: String, cluster: String) {
        dao.saveCluster(sessionScope(session), product, cluster)
    }

    /**
     * Joins endpoint, organization, profile id and store with the unit separator character; a null
     * store gives an empty last part.
     */
    private fun scope(session: Session, store: String? = session.profile.catalogStore): String =
        listOf(endpoint, session.profile.organization, session.profile.id, store.orEmpty())
            .joinToString("\u001F")

    /**
     * The SQL starts at FROM; values is mutable because facet appends further arguments to it.
     */
    private data class ProductSelection(
        val sql: String,
        val values: MutableList<Any?>,
    )

    companion object {
        // Rows per page and per insert batch.
        const val PageSize = 100

        // Without a server fileDate, a stamp is stale if it has a generation or was synced outside
        // the last 24 hours, a future sync time included; for example, 25 hours ago is 90,000,000
        // ms, outside 0 until 86,400,000. With a fileDate, the stamp is stale if it holds no
        // generation or the server's value is greater as a string.
        fun needsRefresh(before: CatalogStamp, current: CatalogGeneration, now: Long): Boolean {
            val date = current.fileDate
            return if (date == null) {
                before.generation != null || now - before.synchronizedAt !in 0 until 24 * 60 * 60 * 1_000L
            } else before.generation == null || date > before.generation
        }
    }
}
