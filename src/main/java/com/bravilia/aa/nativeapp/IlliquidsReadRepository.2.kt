package com.bravilia.aa.nativeapp

import androidx.room.withTransaction

class IlliquidsReadRepository internal constructor(
    private val database: SessionDatabase,
    private val stores: StoreSnapshotRepository,
    private val catalog: ProductCatalog,
    private val endpoint: String,
    private val dailySales: NoSalesDailySalesRepository,
    private val dao: IlliquidsReadDao,
) {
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
                // Only when the directory yields nothing: a snapshot of the current store is built
                // from the profile, unless access spans stores, there is no current store, or the
                // covered list omits it.
                if (access.acrossStores || currentStore == null || covered != null && currentStore !in covered) emptyList()
                else session.profile.let { profile -> listOf(StoreSnapshot(endpoint, profile.organization, profile.id, currentStore, assignedTitle ?: currentStore)) }
            }
        val storeCodes = allowedStores.map { it.code }.toSet()
        val localDrafts = database.illiquidsDrafts().list(shared).filter { it.store in storeCodes && it.day <= day }
        val durable = dao.checks(shared)
        // Drafts come after durable checks, so associateBy keeps the draft preview when both share
        // the same store, article and day.
        val checks = (durable + localDrafts.map { it.preview() })
            .filter { it.store in storeCodes && it.day <= day }
            .associateBy { Triple(it.store, it.article, it.day) }
            .values.toList()
        // Latest exclusion per store and article.
        val rollover = checks.filter { it.hasExclusion }
            .sortedWith(compareByDescending<IlliquidsCheck> { it.day }.thenByDescending { it.excludedUntil })
            .distinctBy { it.store to it.article }
        // The pair stays excluded while excludedUntil, compared as a string, is on or after the
        // requested day.
        val excluded = rollover.filter { (it.excludedUntil ?: "") >= day }.map { it.store to it.article }.toSet()
        val currentChecks = checks.filter { it.day == day }.associateBy { it.store to it.article }
        val currentDrafts = localDrafts.filter { it.day == day }.associateBy { it.store to it.article }
        val stockDao = database.stockActualization()
        val stockAccess = if (includeStockChart) stockDao.access(shared) else null
        val stockFields = stockAccess?.let(::visibleCatalogFields).orEmpty()
        // Without an index, only the day's checks become positions; with one, catalog candidates
        // do.
        val positions = (if (!access.indexed) currentChecks.values.map { check ->
            IlliquidsPosition(check.store, check.article, check.productName ?: check.article, null, check.networkSsr, null, null, check, currentDrafts[check.store to check.article])
        } else {
            val articleScope = catalog.stockScope(session, currentStore.takeIf { !access.acrossStores })
            val days = if (includeStockChart) dao.stockChart(shared).filter { it.store in storeCodes }.groupBy { it.article } else emptyMap()
            val candidates = dao.candidates(shared, articleScope, access.averagedPrice).filter { it.store in storeCodes }
            val receipts = if (CatalogStoreField.ReceiptDate !in stockFields) emptyMap() else {
                // Receipts are limited to the current store unless stock access allows other
                // stores.
                val receiptStore = currentStore?.takeIf { stockAccess?.allowsOtherStores != true }
                // Articles are queried 100 at a time to keep each query bounded.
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
        val salesByArticle = if (stockAccess?.dailySalesVisible == true) {
            // Sales follow the same store rule as receipts.
            val salesStores = storeCodes.filter { stockAccess.allowsOtherStores || it == currentStore }
            dailySales.readReportPositions(session, salesStores, positions.mapTo(linkedSetOf()) { it.article })
        } else emptyMap()
        // The draft count covers every allowed draft up to the day, not just the day itself.
        IlliquidsOverview(access.acrossStores, allowedStores, positions, localDrafts.size, access.canEdit, salesByArticle)
    }
}
