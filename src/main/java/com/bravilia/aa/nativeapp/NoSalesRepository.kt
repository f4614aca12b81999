package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class NoSalesRepository(
    private val database: SessionDatabase,
    private val api: AuthApi,
    private val endpoint: String,
    private val cacheDirectory: File,
    private val queueHistory: NoSalesQueueHistory,
) {
    private val dao = database.noSales()
    /**
     * Serializes revalidation, Flutter import and refresh so their reads and writes for a scope
     * never interleave.
     */
    private val syncLock = Mutex()

    suspend fun read(session: Session): List<NoSalesWireRow> {
        return dao.rows(session.noSalesScope(endpoint)).map { it.row }
    }

    suspend fun hasCachedRows(session: Session): Boolean {
        return dao.hasRows(session.noSalesScope(endpoint))
    }

    suspend fun checksForProduct(session: Session, product: String, store: String): List<NoSalesWireRow> {
        return dao.checksForProduct(session.noSalesScope(endpoint), product, store).map { it.row }
    }

    suspend fun revalidateOpenReport(session: Session): NoSalesReadAccess? {
        syncLock.withLock {
            val access = try {
                api.noSalesReadAccess(session, startup = true)
            } catch (_: AuthException) {
                return null
            }
            val scope = session.noSalesScope(endpoint)
            val store = session.profile.storeCode
            // Assigned access without a store code is handled like Denied, since there is no store
            // to restrict rows to.
            if (
                access == NoSalesReadAccess.Denied ||
                (access == NoSalesReadAccess.Assigned && store == null)
            ) {
                clearSnapshot(scope)
                return NoSalesReadAccess.Denied
            }
            // Narrows both the cached rows and the queue history to the assigned store.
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
            // Rows already present for this scope are never overwritten by the Flutter snapshot.
            if (dao.hasRows(scope)) return
            val access = if (offline) {
                // Offline, access comes from the profile first, then from the value passed in;
                // with neither, nothing is imported.
                fixedNoSalesReadAccess(session.profile) ?: flutterAccess ?: return
            } else {
                try {
                    api.noSalesReadAccess(session, startup = true)
                } catch (_: AuthException) {
                    return
                }
            }
            val store = session.profile.storeCode
            if (access == NoSalesReadAccess.Denied || (access == NoSalesReadAccess.Assigned && store == null)) {
                clearSnapshot(scope)
                return
            }

            // Parsing runs inside the transaction, so a parse failure rolls back the save and no
            // receipt is recorded; a later call can retry the import.
            database.withTransaction {
                val rows = FlutterNoSalesImport.parse(source)
                dao.saveResult(
                    scopeName = scope,
                    result = NoSalesSyncResult(
                        eligibleStores = emptyList(),
                        rows = rows,
                        generatedAt = System.currentTimeMillis().toString(),
                        firstFetchComplete = true,
                    ),
                    updatedAt = System.currentTimeMillis(),
                    assignedStore = if (access == NoSalesReadAccess.Assigned) store else null,
                )
                drafts.recordFlutterReceipt(NoSalesFlutterReceipt(scope, "flutter:nosales-snapshot:v1"))
            }
        }
    }

    suspend fun refresh(
        session: Session,
        requestedStore: String? = null,
        onPhase: suspend (NoSalesRefreshPhase) -> Unit = {},
    ): CatalogSyncResult = syncLock.withLock {
        withContext(Dispatchers.IO) {
            val syncClient = NoSalesSyncClient(api, onPhase)
            val result = syncClient.sync(session, requestedStore)
            val scope = session.noSalesScope(endpoint)
            // Only Assigned access saves a store with the result.
            val assignedStore = when (result.readAccess) {
                NoSalesReadAccess.Assigned -> session.profile.storeCode
                NoSalesReadAccess.Unrestricted, NoSalesReadAccess.Denied -> null
            }
            // The save and the receipt commit together; the receipt makes later Flutter imports
            // for this scope return early.
            database.withTransaction {
                dao.saveResult(scope, result.result, result.savedAtEpochMillis, assignedStore)
                database.noSalesDrafts().recordFlutterReceipt(
                    NoSalesFlutterReceipt(scope, "access:nosales-read:revoked"),
                )
            }
            result
        }
    }

    private suspend fun restrictSnapshot(scope: String, store: String) {
        dao.restrictTo(scope, store)
        queueHistory.restrictTo(scope, store)
    }

    private suspend fun clearSnapshot(scope: String) {
        database.withTransaction {
            dao.clear(scope)
            val drafts = database.noSalesDrafts()
            // Recording both receipts makes every later Flutter import for this scope return early
            // instead of restoring the cleared rows.
            drafts.recordFlutterReceipt(NoSalesFlutterReceipt(scope, "flutter:nosales-snapshot:v1"))
            drafts.recordFlutterReceipt(NoSalesFlutterReceipt(scope, "access:nosales-read:revoked"))
        }
        queueHistory.clear(scope, null)
    }
}
