package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import java.io.IOException

internal suspend fun StorefrontRepository.assortment(session: Session, store: String, front: String, offline: Boolean, catalog: ProductCatalog): StorefrontRead<List<StorefrontItem>> {
        val profile = session.profile
        val tenant = culinaryScope(endpoint, session)
        if (!profile.canSearch) return StorefrontRead(items = null, deniedProfile = true)
        // A profile bound to another store may not read this one
        val catalogStore = profile.catalogStore
        if (catalogStore != null && catalogStore != store) return StorefrontRead(items = null, deniedProfile = true)
        if (dao.hasDenial(tenant, store, front)) return StorefrontRead(items = null, deniedProfile = true)
        if (offline) return StorefrontRead(
            items = savedAssortment(tenant, store, front, catalog, session),
            stale = true
        )
        return try {
            // Generation snapshot taken before the fetch and compared with the one after, so an
            // import overlapping the fetch is caught.
            val before = api.catalogGeneration(session)
            if (before.importing) return StorefrontRead(savedAssortment(tenant, store, front, catalog, session), stale = true)
            val result = catalog.refresh(session, force = false)
            // Thrown rather than returned so this denial gets the same cleanup as a denied
            // assortment request.
            if (result == CatalogSyncResult.AccessDenied) throw AuthException(AuthFailure.AccessDenied)
            // Any sync result other than Current or Updated serves the saved assortment marked
            // stale.
            if (result != CatalogSyncResult.Current && result != CatalogSyncResult.Updated) {
                return StorefrontRead(savedAssortment(tenant, store, front, catalog, session), stale = true)
            }
            val items = api.storefrontAssortment(session, store, tenant)
            val settled = api.catalogGeneration(session)
            // Only publish when no catalog import ran while the assortment was fetched
            if (settled.importing || before.fileDate != settled.fileDate) {
                return StorefrontRead(savedAssortment(tenant, store, front, catalog, session), stale = true)
            }
            // Publishing and pruning share one transaction, so readers never see the new
            // assortment before pruning is applied.
            database.withTransaction {
                dao.publishAssortment(tenant, store, items)
                pruneAssortments(tenant, front)
            }
            StorefrontRead(savedAssortment(tenant, store, front, catalog, session))
        } catch (error: AuthException) {
            if (error.reason == AuthFailure.AccessDenied) {
                // Access denied wipes the cached assortment and offers and records a denial, so
                // later calls stop at the hasDenial check without any network call.
                database.withTransaction {
                    dao.clearAssortment(tenant, store)
                    dao.clearOffers(tenant, store)
                    dao.markAssortmentDenied(tenant, store)
                }
                StorefrontRead(items = null, deniedProfile = true)
            } else StorefrontRead(
                items = savedAssortment(tenant, store, front, catalog, session),
                stale = true
            )
        } catch (error: IOException) {
            StorefrontRead(
                items = savedAssortment(tenant, store, front, catalog, session),
                stale = true
            )
        }
    }
private suspend fun StorefrontRepository.savedAssortment(tenant: String, store: String, front: String, catalog: ProductCatalog, session: Session): List<StorefrontItem> =
        database.withTransaction {
            if (dao.hasAssortment(tenant, front, store)) {
                // If two rows share an item id, associate keeps the last row's offer.
                val offers = dao.assortment(tenant, front, store)
                    .associate { it.catalogItemId to StorefrontOffer(it.priceAmount, it.priceCurrency, it.observedAt) }
                // Sorted case-insensitively by Russian name, falling back to English when blank,
                // with the id breaking ties so the order is stable.
                catalog.itemsByRefs(session, offers.keys).map { item ->
                    StorefrontItem(item, offers.getValue(item.catalogItemId))
                }.sortedWith(compareBy({ it.item.nameRu.ifBlank { it.item.nameEn }.lowercase() }, { it.item.catalogItemId }))
            } else {
                // Items are rebuilt from the stored rows, with the item id filling both id fields.
                dao.assortment(tenant, store).map { item ->
                    StorefrontItem(
                        CatalogItem(item.catalogItemId, item.catalogItemId, item.nameEn, item.nameRu, item.itemFamily, item.itemCategory, item.productClass),
                        StorefrontOffer(item.priceAmount, item.priceCurrency, item.observedAt)
                    )
                }
            }
        }
