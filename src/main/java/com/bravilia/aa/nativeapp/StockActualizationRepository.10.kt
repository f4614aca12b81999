package com.bravilia.aa.nativeapp

import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class StockActualizationRepository(
    private val api: AuthApi,
    private val stores: StoreSnapshotRepository,
    private val catalog: ProductCatalog,
    private val endpoint: String,
    private val cache: File,
    private val lock: Mutex,
) {
    // Syncs the stock catalog under the lock and stages the downloaded state in the cache directory.
    suspend fun refresh(session: Session, reuseCurrent: Boolean): CatalogSyncResult = lock.withLock {
        val scope = culinaryScope(endpoint, session)
        try {
            val (access, stored, visible) = readCatalogAccess(session, scope)
            val generation = api.catalogGeneration(session)
            if (generation.importing) return@withLock CatalogSyncResult.Importing
            // Stored access is compared with fileDate and synchronizedAt blanked because the
            // freshly read access has neither set; any other difference forces a full sync.
            val unchanged = reuseCurrent && stored != null && stored.copy(
                fileDate = null,
                synchronizedAt = 0
            ) == access && !ProductCatalog.needsRefresh(
                CatalogStamp(scope, stored.generation, stored.synchronizedAt),
                generation,
                System.currentTimeMillis()
            )
            if (unchanged) return@withLock CatalogSyncResult.Current
            stores.refreshDirectory(session)
            val products = catalog.refreshForStock(session, access.assignedOnly, visible)
            // Any product result other than Current or Updated ends the sync before download.
            if (
                products != CatalogSyncResult.Current &&
                products != CatalogSyncResult.Updated
            ) return@withLock if (products == CatalogSyncResult.AccessDenied) {
                revoke(scope)
                CatalogSyncResult.AccessDenied
            } else products
            val staged = withContext(Dispatchers.IO) {
                File.createTempFile("stock-state-", ".binary", cache)
            }
            return@withLock try {
                api.downloadProductStoreStates(session, access.assignedOnly, staged)
                val after = api.catalogGeneration(session)
                // A second generation check catches an import that started or finished during the
                // download, so states from a different file are never stored; the caller sees
                // Importing instead.
                if (after.importing || after.fileDate != generation.fileDate) CatalogSyncResult.Importing
                else {
                    replace(
                        scope,
                        access.assignedOnly,
                        access.copy(
                            fileDate = after.fileDate,
                            synchronizedAt = System.currentTimeMillis()
                        ),
                        visible,
                        staged
                    )
                    CatalogSyncResult.Updated
                }
            } finally {
                // The staged file is removed whether replace succeeds or throws.
                withContext(Dispatchers.IO) { staged.delete() }
            }
        } catch (e: AuthException) {
            // Only denied access or invalid credentials revoke the scope; other auth failures
            // leave stored data untouched.
            if (
                e.reason == AuthFailure.AccessDenied ||
                e.reason == AuthFailure.InvalidCredentials
            ) {
                revoke(scope)
                CatalogSyncResult.AccessDenied
            } else CatalogSyncResult.Unavailable
        } catch (e: IOException) {
            CatalogSyncResult.Unavailable
        }
    }
}
