/*
 * Keeps Room-cached culinary overviews keyed by scope, day and store. Rows split on whether
 * fetchedAt is set: pruneSummaries caps the unfetched ones and pruneStores caps the fetched ones.
 * touch updates lastAccess, which both prunes rank by, and clear wipes a single scope.
 */
package com.bravilia.aa.nativeapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CulinaryOverviewDao {
    @Query(
        """
        SELECT * FROM culinary_cached_overviews
        WHERE scope=:scope AND day=:day AND storeId=:store
        LIMIT 1
        """,
    )
    /**
     * Returns null when no row matches the scope, day and store.
     */
    suspend fun snapshot(scope: String, day: String, store: String): CulinaryCachedOverview?

    @Query(
        """
        SELECT * FROM culinary_cached_overviews
        WHERE scope=:scope AND day=:day AND fetchedAt IS NOT NULL
        ORDER BY storeId COLLATE NOCASE
        """,
    )
    /**
     * Returns only fetched rows, with store ids ordered case-insensitively.
     */
    suspend fun storesOnDay(scope: String, day: String): List<CulinaryCachedOverview>

    /**
     * Returns fetched rows on days after the given one whose lastVerifiedDay equals their own day
     * as text; with IS, a null lastVerifiedDay never matches.
     */
    @Query(
        """
        SELECT * FROM culinary_cached_overviews
        WHERE scope=:scope AND day>:day AND fetchedAt IS NOT NULL AND lastVerifiedDay IS CAST(day AS TEXT)
        ORDER BY day, storeId COLLATE NOCASE
        """,
    )
    suspend fun earlierConfirmed(scope: String, day: String, store: String): List<CulinaryCachedOverview>

    /**
     * REPLACE drops any row that clashes with this one's primary or unique key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(snapshot: CulinaryCachedOverview)

    @Query(
        """
        UPDATE culinary_cached_overviews
        SET lastAccess=:time
        WHERE scope=:scope AND day=:day AND storeId=:store
        """,
    )
    suspend fun touch(scope: String, day: String, store: String, time: Long)

    @Query("DELETE FROM culinary_cached_overviews WHERE scope=:scope")
    suspend fun clear(scope: String)

    /**
     * Keeps the 30 unfetched rows ranked first by editedAt, then lastAccess, then day; with 35
     * such rows, 5 are deleted.
     */
    @Query(
        """
        DELETE FROM culinary_cached_overviews
        WHERE scope=:scope AND fetchedAt IS NULL AND cacheId NOT IN (
            SELECT cacheId FROM culinary_cached_overviews
            WHERE scope=:scope AND fetchedAt IS NULL
            ORDER BY editedAt DESC, lastAccess DESC, day DESC, storeId COLLATE NOCASE
            LIMIT 30
        )
        """,
    )
    suspend fun pruneSummaries(scope: String)

    /**
     * Deletes fetched rows that have no pending sales and no draft in culinary_pending_sales,
     * beyond the 8 most recently accessed; rows with pending work are never pruned here.
     */
    @Query(
        """
        DELETE FROM culinary_cached_overviews
        WHERE scope=:scope AND fetchedAt IS NOT NULL AND pendingSales=0 AND NOT EXISTS(
            SELECT 1 FROM culinary_pending_sales draft
            WHERE draft.scope=culinary_cached_overviews.scope
            AND draft.day=culinary_cached_overviews.day
            AND draft.storeId=culinary_cached_overviews.storeId
        ) AND cacheId NOT IN (
            SELECT cacheId FROM culinary_cached_overviews
            WHERE scope=:scope AND fetchedAt IS NOT NULL AND pendingSales=0 AND NOT EXISTS(
                SELECT 1 FROM culinary_pending_sales draft
                WHERE draft.scope=culinary_cached_overviews.scope
                AND draft.day=culinary_cached_overviews.day
                AND draft.storeId=culinary_cached_overviews.storeId
            )
            ORDER BY lastAccess DESC, fetchedAt DESC, day DESC, storeId COLLATE NOCASE
            LIMIT 8
        )
        """,
    )
    suspend fun pruneStores(scope: String)
}
