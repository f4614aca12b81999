/*
 * Loads a store's assortment for a session, refreshing it from the API when possible and otherwise
 * serving the rows saved in the local database. A denied StorefrontRead with an empty list comes
 * back when the profile cannot search, is bound to another store, or a stored denial exists. Fresh
 * items are written only if the catalog generation stayed unchanged across the fetch.
 */
package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import java.io.IOException

internal suspend fun StorefrontRepository.assortment(session: Session, store: String, front: String, offline: Boolean, catalog: ProductCatalog): StorefrontRead<List<StorefrontItem>> {
        val profile = session.profile
        val tenant = culinaryScope(endpoint, session)
        if (!profile.canSearch) return StorefrontRead(emptyList(), denied = true)
        // A profile bound to another store may not read this one
        val catalogStore = profile.catalogStore
        if (catalogStore != null && catalogStore != store) return StorefrontRead(emptyList(), denied = true)
        if (dao.hasDenial(tenant, store, front)) return StorefrontRead(emptyList(), denied = true)
        // Offline reads skip the network and serve whatever the database already holds.
        if (offline) return StorefrontRead(savedAssortment(tenant, store, catalog, session), fromCache = true)
        return try {
            val before = api.catalogGeneration(session)
            // While the catalog generation reports an import in progress, the saved copy is served
            // instead of refreshing.
            if (before.importing) return StorefrontRead(savedAssortment(tenant, store, catalog, session), fromCache = true)
            val result = catalog.refresh(session, force = false)
            // AccessDenied is rethrown so the catch below clears and denies the store; any result
            // other than Current or Updated falls back to the cache.
            if (result == CatalogSyncResult.AccessDenied) throw AuthException(AuthFailure.AccessDenied)
            if (result != CatalogSyncResult.Current && result != CatalogSyncResult.Updated) {
                return StorefrontRead(savedAssortment(tenant, store, catalog, session), fromCache = true)
            }
            val items = api.storefrontAssortment(session, store, tenant)
            val settled = api.catalogGeneration(session)
            // Only publish when no catalog import ran while the assortment was fetched
            if (settled.importing || before.fileDate != settled.fileDate) {
                return StorefrontRead(savedAssortment(tenant, store, catalog, session), fromCache = true)
            }
            // Clearing, writing, stamping and pruning share one transaction, so the old and new
            // rows are swapped together.
            database.withTransaction {
                dao.clearAssortment(tenant, store)
                dao.writeAssortment(items)
                dao.save(CachedStorefront(tenant, store, "", "assortment", "{}", System.currentTimeMillis()))
                dao.prune(tenant)
            }
            StorefrontRead(savedAssortment(tenant, store, catalog, session))
        } catch (error: AuthException) {
            // Only an access denial wipes and blocks the store; other auth failures serve the
            // saved rows.
            if (error.reason == AuthFailure.AccessDenied) {
                database.withTransaction {
                    dao.clearAssortment(tenant, store)
                    denyStorefront(tenant, store, front)
                }
                StorefrontRead(emptyList(), denied = true)
            } else StorefrontRead(savedAssortment(tenant, store, catalog, session), fromCache = true)
        } catch (error: IOException) {
            StorefrontRead(savedAssortment(tenant, store, catalog, session), fromCache = true)
        }
    }
// Sorted by the catalog's sort name, with the id breaking ties so the order is stable.
private suspend fun StorefrontRepository.savedAssortment(tenant: String, store: String, catalog: ProductCatalog, session: Session): List<StorefrontItem> =
        dao.assortment(tenant, store, catalog.sessionScope(session))
