/*
 * Refreshes the locally stored no-sales snapshot for the session's scope. It checks for a stored
 * revocation receipt, then asks the API for read access. Denied access clears the snapshot, and
 * assigned access narrows it to the profile's store. It then downloads into a temporary cache file
 * and saves that file inside one database transaction, recording the queued result. The progress
 * callback receives Download before the download and Save before the save.
 */
package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.io.IOException

/**
 * Drives one no-sales refresh: confirms access, then downloads and stores the snapshot.
 *
 * @param scope coroutine scope handed to the acknowledgement transaction
 * @param repository repository owning the snapshot
 * @param session active session
 * @param requestedStore store code the account asked for, when constrained
 * @param onPhase reporter called before moving between work phases
 */
internal suspend fun runNoSalesRefresh(
    scope: CoroutineScope,
    repository: NoSalesRepository,
    session: Session,
    requestedStore: String?,
    onPhase: suspend (NoSalesRefreshPhase) -> Unit,
): CatalogSyncResult {
    val salesScope = session.noSalesScope(repository.endpoint)
    val assignedStoreCode = session.profile.storeCode
    val hadAccessRevoked = repository.database.noSalesDrafts()
        .hasFlutterReceipt(salesScope, "access:nosales-read:revoked")
    // The default result is AccessDenied when a revocation was recorded earlier, else Unavailable;
    // only a successful save or a denial branch replaces it.
    var result = if (hadAccessRevoked) CatalogSyncResult.AccessDenied else CatalogSyncResult.Unavailable
    val access = try {
        repository.api.noSalesReadAccess(session, hadAccessRevoked)
    } catch (exception: AuthException) {
        // Only denial or invalid credentials count as a denial; any other auth failure returns the
        // default result and leaves the snapshot untouched.
        if (exception.reason !in
            setOf(AuthFailure.AccessDenied, AuthFailure.InvalidCredentials)
        ) return result
        NoSalesReadAccess.Denied
    }
    // Assigned access with no store code in the profile cannot be narrowed, so it is handled like
    // a denial.
    if (access == NoSalesReadAccess.Denied ||
        (access == NoSalesReadAccess.Assigned && assignedStoreCode == null)
    ) {
        repository.clearSnapshot(salesScope)
        return CatalogSyncResult.AccessDenied
    }
    if (access == NoSalesReadAccess.Assigned && assignedStoreCode != null) {
        repository.restrictSnapshot(salesScope, assignedStoreCode)
    }
    // This runs after the restriction, so the snapshot is already narrowed to the assigned store
    // even when a different requested store is refused.
    if (access == NoSalesReadAccess.Assigned &&
        requestedStore != null &&
        requestedStore != assignedStoreCode
    ) return CatalogSyncResult.AccessDenied
    // The assigned store is used, never requestedStore; for non-assigned access this may be null.
    val storeCode = assignedStoreCode
    val cache = File(repository.cacheDirectory, "no-sales-sync")
    cache.mkdirs()
    // Removes leftover prefixed files from earlier runs before creating a new one.
    cache.listFiles()?.filter { it.name.startsWith("nosales-") }?.forEach { it.delete() }
    val temporary = try {
        File.createTempFile("nosales-", ".binary", cache)
    } catch (exception: IOException) {
        return result
    }

    try {
        onPhase(NoSalesRefreshPhase.Download)
        repository.api.downloadNoSales(session, temporary)
        onPhase(NoSalesRefreshPhase.Save)
        val queued = repository.database.withTransaction {
            repository.refreshAcknowledged(
                scope,
                salesScope,
                temporary,
                access,
                storeCode,
                session,
            )
        }
        repository.queueHistory.record(queued)
        result = CatalogSyncResult.Updated
    } catch (exception: AuthException) {
        // Uses the same denial rule as the access check; other auth reasons keep the default
        // result.
        if (exception.reason == AuthFailure.AccessDenied ||
            exception.reason == AuthFailure.InvalidCredentials
        ) {
            repository.clearSnapshot(salesScope)
            result = CatalogSyncResult.AccessDenied
        }
    } catch (exception: IOException) {
        // Keep the earlier result; the temporary file is removed below.
    } finally {
        // Runs after both success and failure, so the downloaded file is removed either way.
        temporary.delete()
    }
    return result
}
