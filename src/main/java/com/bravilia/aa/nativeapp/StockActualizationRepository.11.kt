package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import java.io.IOException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file is an excerpt: part of the class StockActualizationRepository, covering the
// revalidation of cached catalog access under its lock and the reading of store access.
// Members declared in other parts that this code uses:
//   private suspend fun applyConfirmedFieldRevocations(session: Session, scope: String)
//   private suspend fun revoke(scope: String)
//   private class CatalogAccessRead
class StockActualizationRepository(
    private val database: SessionDatabase,
    private val api: AuthApi,
    private val endpoint: String,
) {
    private val dao = database.stockActualizationDao()
    private val lock = Mutex()

    /**
     * Refetches the access of an already-cached catalog while holding the lock.
     *
     * Nothing happens when the catalog has no cached access. An access denial or
     * invalid credentials revoke the catalog cache; other auth failures are ignored.
     */
    suspend fun revalidateCachedCatalogAccess(session: Session) {
        lock.withLock {
            val scope = culinaryScope(endpoint, session)
            // Only a catalog that already has cached access is revalidated. A missing row is never
            // created here.
            if (dao.access(scope) == null) return
            try {
                readCatalogAccess(session, scope)
                return
            } catch (error: AuthException) {
                // Only a denial or invalid credentials fall through to revoke. Any other auth
                // failure leaves the cache unchanged.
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
            // Only when the server is unavailable or unreachable are already-confirmed revocations
            // applied before rethrowing. Other auth failures rethrow without touching the cache.
            if (error.reason == AuthFailure.Unavailable) applyConfirmedFieldRevocations(session, scope)
            throw error
        } catch (error: IOException) {
            applyConfirmedFieldRevocations(session, scope)
            throw error
        }
        val assignedStore = if (allowsOtherStores) null else session.profile.storeCode
        // An account limited to its own store but with no store code is denied. During
        // revalidation that leads to revoking the catalog.
        if (!allowsOtherStores && assignedStore.isNullOrBlank()) throw AuthException(AuthFailure.AccessDenied)
        if (assignedStore != null) {
            // The narrowing is committed before the metrics probe, so it stays even if that probe
            // throws.
            database.withTransaction {
                dao.restrictTo(scope, assignedStore)
                val current = dao.access(scope) ?: return@withTransaction
                // Only rewrite the row when it is not already limited to this store.
                if (current.allowsOtherStores || current.assignedOnly != assignedStore) {
                    dao.saveAccess(
                        current.copy(
                            allowsOtherStores = false,
                            assignedOnly = assignedStore,
                            restrictedFields = null,
                            restrictedAtEpochMillis = 0L,
                        )
                    )
                }
            }
        }
        val probed = api.visibleCatalogMetrics(session)
        val newAccess = StockActualizationAccess(
            catalogScope = scope,
            allowsOtherStores = allowsOtherStores,
            showsSalePrice = probed.contains("sale_price"),
            showsPurchaseHistory = probed.contains("last_receipt_date"),
            showsSsr = probed.contains("ssr"),
            showsStatus = probed.contains("status"),
            storeSalesMetrics = CatalogStoreField.fromKeys(probed).joinToString(",") { it.key },
            assignedOnly = assignedStore,
            showsDailySales = probed.contains("daily_sales"),
        )
        // previousAccess is read after the narrowing above, so it may already show the assigned
        // store. The new access is saved only over an existing row.
        val previousAccess = database.withTransaction {
            dao.access(scope).also {
                // The restriction bookkeeping is left out of the comparison.
                if (it != null && it.copy(restrictedFields = null, restrictedAtEpochMillis = 0L) != newAccess) {
                    dao.saveAccess(newAccess)
                }
            }
        }
        return CatalogAccessRead(newAccess, previousAccess, probed)
    }

}
