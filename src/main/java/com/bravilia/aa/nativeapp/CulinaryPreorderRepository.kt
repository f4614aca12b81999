/*
 * Loads a day's culinary preorder board from the API, falls back to the Room cache when the fetch
 * gives no board, and writes each successful board back to that cache. Every online read registers
 * a BoardRead in a slot under cacheLock, runs readDay, and clears the slot afterwards. When
 * readDay finishes, it may pass its result to the other kind of active read for the same scope,
 * and that read then returns the passed result in place of its own. Only read takes readLock;
 * readForReplay does not.
 */
package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

internal class CulinaryPreorderRepository(
    private val database: SessionDatabase,
    private val api: AuthApi,
    private val endpoint: String,
) {
    private val dao = database.culinaryPreorders()
    private val readLock = Mutex()
    val cacheLock = Mutex()

    private var activeListRead: BoardRead? = null
    private var activeReplayRead: BoardRead? = null

    /**
     * Offline reads never call the API and only wrap the cached board; online reads run as list
     * reads.
     */
    suspend fun read(session: Session, day: String, offline: Boolean): CulinaryPreorderResult = readLock.withLock {
        if (offline) {
            CulinaryPreorderResult(cachedBoard(session, day), true)
        } else {
            readOnline(session, day, replay = false)
        }
    }

    suspend fun readForReplay(session: Session, day: String): CulinaryPreorderResult =
        readOnline(session, day, replay = true)

    private suspend fun readOnline(
        session: Session,
        day: String,
        replay: Boolean,
    ): CulinaryPreorderResult = withContext(Dispatchers.IO) {
        // The scope string keys the cache rows and is also what ties this read to a concurrent
        // read for the hand-off.
        val read = BoardRead(scope = culinaryScope(endpoint, session, includeToken = true), day = day)
        cacheLock.withLock {
            if (replay) {
                activeReplayRead = read
            } else {
                activeListRead = read
            }
        }
        try {
            readDay(session, read, replay)
        } finally {
            // NonCancellable lets a cancelled read still clear its slot, so a dead BoardRead is
            // not left to receive results.
            withContext(NonCancellable) {
                cacheLock.withLock {
                    if (replay) {
                        activeReplayRead = null
                    } else {
                        activeListRead = null
                    }
                }
            }
        }
    }

    private suspend fun readDay(
        session: Session,
        request: BoardRead,
        replay: Boolean,
    ): CulinaryPreorderResult {
        val scope = request.scope
        val day = request.day
        val fetched = try {
            CulinaryPreorderResult(
                board = CulinaryPreorderBoard.decode(
                    api.culinaryPreorders(session, day),
                    day,
                    session.profile.organization,
                ),
            )
        } catch (error: AuthException) {
            // AccessDenied maps to denied; a status in 500..599, such as 503, maps to serverError;
            // any other auth failure, IOException or JSONException gives a result with board null
            // and true as its second argument.
            val status = error.statusCode
            when {
                error.reason == AuthFailure.AccessDenied -> CulinaryPreorderResult(board = null, denied = true)
                status != null && status in 500..599 -> CulinaryPreorderResult(board = null, serverError = true)
                else -> CulinaryPreorderResult(null, true)
            }
        } catch (_: IOException) {
            CulinaryPreorderResult(null, true)
        } catch (_: JSONException) {
            CulinaryPreorderResult(null, true)
        }
        return cacheLock.withLock {
            when {
                // A denied result revokes the cached scope and still reaches the hand-off below;
                // because this case is checked first, it is never replaced.
                fetched.denied -> dao.revoke(scope)
                // A result handed over by another read wins over this fetch, and the early return
                // skips both the cache write and the hand-off.
                request.replacement != null -> return request.replacement!!
                fetched.board == null -> return fetched.copy(board = cachedBoard(session, day))
                else -> database.withTransaction {
                    dao.save(
                        CulinaryCachedPreorders(
                            scope = scope,
                            day = day,
                            payload = fetched.board.cache,
                            usedAt = System.currentTimeMillis(),
                        ),
                    )
                    dao.prune(scope)
                }
            }
            // Hand this result to the other active read of the same scope, which returns it in place of its own.
            val active = if (replay) activeListRead else activeReplayRead
            // A denied result goes to either kind of read, while other results pass only from a
            // replay to a list read for the same day; for example, a replay of day D that finishes
            // during a list read of D makes that list read return the replay's result.
            if (active !== null &&
                active.scope == scope &&
                (fetched.denied || (replay && active.day == day))
            ) {
                active.replacement = fetched
            }
            fetched
        }
    }

    suspend fun cachedBoard(session: Session, day: String): CulinaryPreorderBoard? {
        // With a protected culinary role, a culinarySession set and no current credential, the
        // cache is not read at all, except against the loopback fixture.
        if (!api.isLoopbackFixture() && session.hasProtectedCulinaryRole &&
            session.culinarySession !== null && !session.hasCurrentCulinaryCredential()
        ) {
            return null
        }
        val cached = dao.day(culinaryScope(endpoint, session, includeToken = true), day) ?: return null
        return try {
            CulinaryPreorderBoard.decode(JSONObject(cached.payload), day, session.profile.organization)
        } catch (_: IOException) {
            null
        } catch (_: JSONException) {
            null
        }
    }

    private class BoardRead(
        val scope: String,
        val day: String,
    ) {
        /**
         * Another read sets this field, and readDay reads it, only while holding cacheLock.
         */
        var replacement: CulinaryPreorderResult? = null
    }
}
