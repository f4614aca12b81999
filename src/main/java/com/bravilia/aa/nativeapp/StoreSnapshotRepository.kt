/*
 * Keeps a Room cache of the store directory, keyed by endpoint, organization and profile id, and
 * looks up the profile's assigned store title in it. refreshDirectory fetches stores from the API
 * and swaps the cached rows for that key. An access-denied failure clears those rows and is
 * rethrown. assignedTitle can refresh first, then always reads the cache, so network failures fall
 * back to older rows.
 */
package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import java.io.IOException

class StoreSnapshotRepository(
    private val database: SessionDatabase,
    private val api: AuthApi,
    private val endpoint: String
) {
    private val dao = database.storeSnapshots()

    suspend fun assignedTitle(session: Session, refresh: Boolean): String? {
        val profile = session.profile
        // A profile without a store code gets null before any network call.
        val code = profile.storeCode ?: return null
        if (refresh) {
            try {
                refreshDirectory(session)
            } catch (error: AuthException) {
                // Any other AuthException reason is swallowed, so the cached title is still
                // returned.
                if (error.reason == AuthFailure.AccessDenied) return null
            } catch (_: IOException) {
                // Network failure: fall back to the cached directory
            }
        }
        return dao.title(
            endpoint,
            profile.organization,
            profile.id,
            code
        )
    }

    suspend fun directory(session: Session): List<StoreSnapshot> {
        val profile = session.profile
        return dao.directory(endpoint, profile.organization, profile.id)
    }

    suspend fun refreshDirectory(session: Session) {
        val profile = session.profile
        try {
            val records = api.stores(session)
            // Clearing and inserting in one transaction means readers never see the key's
            // directory empty or half-filled.
            database.withTransaction {
                dao.clear(endpoint, profile.organization, profile.id)
                dao.insert(records.map { (code, title) ->
                    StoreSnapshot(endpoint, profile.organization, profile.id, code, title)
                })
            }
        } catch (error: AuthException) {
            if (error.reason == AuthFailure.AccessDenied) {
                // Dropping the rows first means later cached reads for this key come back empty
                // after access is denied.
                dao.clear(endpoint, profile.organization, profile.id)
            }
            throw error
        }
    }
}
