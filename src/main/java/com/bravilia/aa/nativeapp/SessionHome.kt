/*
 * Builds the home screen state for a session. The title, the archive permission and the
 * managed-user access are fetched concurrently in the given scope. The sales status loads on the
 * calling coroutine in the meantime, and all results are awaited when the Home is assembled.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun SessionViewModel.sessionHome(
    scope: CoroutineScope,
    session: Session,
    offline: Boolean,
    refreshDirectory: Boolean
): SessionScreen.Home {
    // Platform-root profiles skip every lookup and get a Home with only the session and the
    // offline flag.
    if (session.profile.isPlatformRoot) {
        return SessionScreen.Home(session = session, offlineCache = offline)
    }
    val activeName = scope.async {
        homeTitle(session, refreshDirectory)
    }
    val canArchive = scope.async {
        archiveAllowed(session, offline)
    }
    val access = scope.async {
        if (offline) {
            return@async session.profile.managedUserAccessDefaults
        }
        try {
            api.managedUserAccess(session)
        } catch (_: AuthException) {
            ManagedUserAccess()
        }
    }
    val salesStatus = if (!session.profile.canSearch) {
        NoSalesAnalyticsStatus()
    } else {
        try {
            homeAnalyticsStatus(session, forceRefresh = null)
        } catch (_: SQLiteException) {
            NoSalesAnalyticsStatus()
        }
    }
    return SessionScreen.Home(
        session = session,
        activeName = activeName.await(),
        offlineCache = offline,
        canArchive = canArchive.await(),
        managedUserAccess = access.await(),
        salesStatus = salesStatus,
        // Zero means the catalog was never synced.
        catalogSyncedAt = (catalogSyncTimes.getLong(catalogSyncKey(session), 0)).takeIf { it > 0 }
    )
}
