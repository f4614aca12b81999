/*
 * Fills a catalog product's photo gallery in two passes: first from locally stored no-sales check
 * rows, then by adding archive photos. The no-sales refresh result decides which store, if any,
 * the cached rows are read for, and database errors give an empty list. The archive is queried
 * only after the first gallery update succeeds, and the final update merges, orders and stops
 * loading.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException
import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import java.io.IOException
import org.json.JSONException

// Shows the locally cached photos first, then merges in the archive photos once they are loaded.
internal suspend fun SessionViewModel.loadCatalogProductGallery(
    screen: SessionScreen.Search,
    session: Session,
    product: CatalogProduct,
    gallery: CatalogProductGallery,
) {
    val restrictedStoreCode = screen.catalogAccess.restrictedStore
    val cachedPhotos = try {
        // Offline skips the refresh and treats local data as current.
        val syncResult = if (screen.home.offline) {
            CatalogSyncResult.Current
        } else {
            noSales.refresh(session, restrictedStoreCode)
        }
        // An unavailable refresh with no restricted store falls back to the profile's store, so
        // rows can still be read for one store.
        val effectiveRestrictedStore = if (
            syncResult == CatalogSyncResult.Unavailable &&
            restrictedStoreCode == null
        ) {
            session.profile.storeCode
        } else {
            restrictedStoreCode
        }
        // Access denied, or unavailable with no store to fall back on, shows no cached photos.
        if (
            syncResult == CatalogSyncResult.AccessDenied ||
            (syncResult == CatalogSyncResult.Unavailable && effectiveRestrictedStore == null)
        ) {
            emptyList()
        } else {
            val storeLabels = stores.directory(session)
                .associate { snapshot -> snapshot.code to snapshot.title }
            val activeStores = stock.activeCheckStores(session, product.id)
            noSales.checksForProduct(
                session = session,
                product = product.id,
                store = effectiveRestrictedStore,
            )
                .groupBy { it.storeCode }
                .flatMap { (storeCode, rows) ->
                    if (activeStores != null && storeCode !in activeStores) {
                        // Stores outside the active check set are dropped; when activeStores is
                        // null every store is kept and its no-sales product list is passed to the
                        // report.
                        emptyList<NoSalesWireRow>()
                    } else {
                        NoSalesReport(
                            rows,
                            if (activeStores == null) noSalesProducts.read(session, storeCode) else null,
                        ).currentRows(storeCode)
                    }
                }
                .let { rows -> currentCatalogProductPhotos(rows, storeLabels, "https://catalog.example") }
        }
    } catch (_: SQLiteException) {
        emptyList()
    }
    // A false result stops here, so the archive is not fetched.
    if (!updateCatalogPhotoGallery(gallery.id) { it.copy(photos = cachedPhotos) }) {
        return
    }
    // Auth, I/O, JSON and database errors each give an empty list, leaving only the cached photos
    // in the final gallery.
    val liveArchivePhotos = try {
        if (screen.home.offline || !archive.mayOpen(session, false)) {
            emptyList()
        } else {
            archive.productPhotos(session, product.id, restrictedStoreCode)
        }
    } catch (_: AuthException) {
        emptyList()
    } catch (_: IOException) {
        emptyList()
    } catch (_: JSONException) {
        emptyList()
    } catch (_: SQLiteException) {
        emptyList()
    }
    updateCatalogPhotoGallery(gallery.id) {
        it.copy(photos = (cachedPhotos + liveArchivePhotos).orderedCatalogPhotos(), loading = false)
    }
}
