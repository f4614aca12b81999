/*
 * Keeps a cache of no-sales rows in a Room database, keyed by the scope string the session derives
 * from the endpoint, and keeps it in step with the server's read access. Reads go straight to the
 * DAO. The access check, the Flutter snapshot import and the refresh all run under one mutex, so
 * they never overlap. Denied access, or assigned access without a store code, clears the scope's
 * rows and queue history and writes receipts that make later imports skip the scope. Assigned
 * access with a store narrows both to that store.
 */
package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class NoSalesRepository internal constructor(
    internal val database: SessionDatabase,
    internal val api: AuthApi,
    internal val endpoint: String,
    internal val cacheDirectory: File,
    internal val queueHistory: NoSalesQueueHistory,
) {
    internal val dao = database.noSales()
    /**
     * The kotlinx Mutex is not reentrant, so code running inside refresh must not call
     * revalidateOpenReport, importFlutterSnapshot or refresh on this repository.
     */
    private val syncLock = Mutex()

    suspend fun read(session: Session): List<NoSalesWireRow> {
        return dao.rows(session.noSalesScope(endpoint)).map { it.row }
    }

    suspend fun hasCachedRows(session: Session): Boolean {
        return dao.hasRows(session.noSalesScope(endpoint))
    }

    suspend fun checksForProduct(session: Session, product: String, store: String?): List<NoSalesWireRow> {
        return dao.checksForProduct(session.noSalesScope(endpoint), product, store).map { it.row }
    }

    suspend fun revalidateOpenReport(session: Session): NoSalesReadAccess? {
        syncLock.withLock {
            val access = try {
                api.noSalesReadAccess(session, requireConfirmation = true)
            } catch (_: AuthException) {
                // An auth failure leaves the cache untouched and returns null rather than a
                // decision.
                return null
            }
            val scope = session.noSalesScope(endpoint)
            val store = session.profile.storeCode
            // Assigned access with no store code is handled as Denied, since there is no store to
            // narrow the rows to.
            if (
                access == NoSalesReadAccess.Denied ||
                (access == NoSalesReadAccess.Assigned && store == null)
            ) {
                clearSnapshot(scope)
                return NoSalesReadAccess.Denied
            }
            if (access == NoSalesReadAccess.Assigned && store != null) restrictSnapshot(scope, store)
            return access
        }
    }

    suspend fun importFlutterSnapshot(
        session: Session,
        source: File,
        offline: Boolean,
        flutterAccess: NoSalesReadAccess?,
    ) {
        syncLock.withLock {
            val scope = session.noSalesScope(endpoint)
            val drafts = database.noSalesDrafts()
            // Skip when the snapshot was already imported or access was revoked for this scope.
            if (drafts.hasFlutterReceipt(scope, "flutter:nosales-snapshot:v1")) return
            if (drafts.hasFlutterReceipt(scope, "access:nosales-read:revoked")) return
            // Rows already cached for the scope take precedence, so the snapshot is never merged
            // over them.
            if (dao.hasRows(scope)) return
            val access = if (offline) {
                // Offline, a fixed access from the profile wins over the access Flutter recorded,
                // and with neither nothing is imported.
                session.profile.fixedNoSalesReadAccess() ?: flutterAccess ?: return
            } else {
                try {
                    api.noSalesReadAccess(session, requireConfirmation = true)
                } catch (_: AuthException) {
                    return
                }
            }
            val store = session.profile.storeCode
            if (access == NoSalesReadAccess.Denied || (access == NoSalesReadAccess.Assigned && store == null)) {
                clearSnapshot(scope)
                return
            }

            // A failure part way through rolls back every row written by the import.
            database.withTransaction {
                importFlutterSnapshotRows(source, drafts, scope, session, access, store)
            }
        }
    }

    internal suspend fun refresh(
        session: Session,
        requestedStore: String? = null,
        onPhase: suspend (NoSalesRefreshPhase) -> Unit = {},
    ): CatalogSyncResult = syncLock.withLock {
        withContext(Dispatchers.IO) {
            runNoSalesRefresh(this, this@NoSalesRepository, session, requestedStore, onPhase)
        }
    }

    internal suspend fun restrictSnapshot(scope: String, store: String) {
        dao.restrictTo(scope, store)
        queueHistory.restrictTo(scope, store)
    }

    internal suspend fun clearSnapshot(scope: String) {
        database.withTransaction {
            dao.clear(scope)
            val drafts = database.noSalesDrafts()
            // Both receipts make later importFlutterSnapshot calls for this scope return early,
            // even though the rows are now gone.
            drafts.recordFlutterReceipt(NoSalesFlutterReceipt(scope, "flutter:nosales-snapshot:v1"))
            drafts.recordFlutterReceipt(NoSalesFlutterReceipt(scope, "access:nosales-read:revoked"))
        }
        queueHistory.clear(scope, null)
    }
}
