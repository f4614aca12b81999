package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class IlliquidsReadRepository(
    private val database: SessionDatabase,
    private val api: AuthApi,
    private val endpoint: String,
) {
    private val dao = database.illiquidsReadDao()
    private val lock = Mutex()

    /**
     * The mutex keeps revalidations from interleaving their cache writes. Only access denial or
     * invalid credentials revoke the cache; other auth failures return null and leave it
     * untouched.
     */
    suspend fun revalidateCachedRights(session: Session): IlliquidsRights? = lock.withLock {
        val scope = culinaryScope(endpoint, session)
        try {
            // A null from readRights means the scope was revoked for lacking a store code, so no
            // rights are granted.
            readRights(scope, session)?.first ?: IlliquidsRights(
                false,
                false
            )
        } catch (error: AuthException) {
            if (
                error.reason == AuthFailure.AccessDenied ||
                error.reason == AuthFailure.InvalidCredentials
            ) {
                revoke(scope)
                IlliquidsRights(false, false)
            } else {
                null
            }
        }
    }

    private suspend fun readRights(
        scope: String,
        session: Session,
    ): Pair<IlliquidsRights, Set<String>>? {
        val remote = api.illiquidsRights(session)
        // With cross-store rights no store code is cached.
        val store = session.profile.storeCode.takeUnless { remote.acrossStores }
        // Without cross-store rights a store code is required.
        if (!remote.acrossStores && store == null) {
            revoke(scope)
            return null
        }
        database.withTransaction {
            val existing = dao.access(scope)
            dao.saveAccess(
                CachedAccessEntity(
                    scope = scope,
                    availableStoreCode = store,
                    canEdit = existing?.canEdit ?: remote.canEdit,
                    lastOnlineAt = Instant.now().toString(),
                    syncCursor = existing?.syncCursor,
                ),
            )
        }
        val visibleMetrics = api.visibleCatalogMetrics(session)
        val hasCatalogAccess =
            session.profile.role == "root" || "report_buttons" in visibleMetrics
        // Opening needs role "root" or the "report_buttons" metric; editing needs that and the
        // remote edit right.
        val effective = remote.copy(
            canEdit = remote.canEdit && hasCatalogAccess,
            canOpen = hasCatalogAccess,
        )
        // Keep the cached edit flag in line with the effective rights.
        database.withTransaction {
            // If the row is gone, it is not recreated.
            val access = dao.access(scope) ?: return@withTransaction
            if (access.canEdit != effective.canEdit) {
                dao.saveAccess(access.copy(canEdit = effective.canEdit))
            }
        }
        return effective to visibleMetrics
    }

}
