/*
 * Reads one page of culinary history for a session, preferring the network and falling back to a
 * local cache. A successful fetch is decoded, saved with a timestamp under a per-session scope and
 * followed by a prune of that scope, all in one transaction. An access-denied error revokes the
 * cached data for that store and product and reports denial. I/O and JSON failures fall through to
 * the cache, whose pages are decoded with elevated set to false and reported as offline.
 */
package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

internal class CulinaryHistoryRepository(
    private val database: SessionDatabase,
    private val api: AuthApi,
    private val endpoint: String
) {
    private val dao = database.culinaryHistory()

    suspend fun read(
        session: Session, day: String, store: String, product: String, before: String?,
        offline: Boolean
    ): CulinaryHistoryResult = withContext(Dispatchers.IO) {
        val scope = culinaryScope(endpoint, session, true)
        if (!offline) {
            try {
                val elevated = session.canViewCulinaryMeans
                val fetched = CulinaryHistoryPage.decode(
                    api.culinaryHistory(session, day, store, product, before), day, store,
                    product, before, endpoint, session.profile.organization, elevated
                )
                // The save and the prune commit together, so the cache never holds the new page
                // without the prune that follows it.
                database.withTransaction {
                    // A null cursor is stored as an empty string, and the cache lookup below
                    // converts it the same way so the keys match.
                    dao.save(
                        CulinaryCachedHistory(
                            scope, day, store, product, before.orEmpty(), fetched.cache,
                            System.currentTimeMillis()
                        )
                    )
                    dao.prune(scope)
                }
                return@withContext CulinaryHistoryResult(fetched)
            } catch (error: AuthException) {
                // Any other auth failure falls through to the cache, like a network error.
                if (error.reason == AuthFailure.AccessDenied) {
                    dao.revoke(scope, store, product)
                    return@withContext CulinaryHistoryResult(null, denied = true)
                }
            } catch (_: IOException) {
            } catch (_: JSONException) {
            }
        }
        // Offline, or the request failed: serve the cached page if there is one.
        val cached = dao.page(scope, day, store, product, before.orEmpty())
        val page = cached?.let {
            try {
                CulinaryHistoryPage.decode(
                    JSONObject(it.payload), day, store, product, before, endpoint,
                    session.profile.organization, false
                )
            } catch (_: IOException) {
                null
            } catch (_: JSONException) {
                null
            }
        }
        // A cache miss or an undecodable payload still returns a result, with a null page and
        // offline set to true.
        CulinaryHistoryResult(page, offline = true)
    }
}
