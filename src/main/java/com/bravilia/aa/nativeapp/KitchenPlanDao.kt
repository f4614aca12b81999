/*
 * Room queries that store, read and delete cached kitchen plans, keyed by session scope and plan
 * date.
 */
package com.bravilia.aa.nativeapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao interface KitchenPlanDao {
    @Query("SELECT * FROM kitchen_plans WHERE sessionKey = :scope AND planDate = :day")
    suspend fun plan(scope: String, day: String): CachedKitchenPlan?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun save(plan: CachedKitchenPlan)
    /**
     * Compares planDate as text with SQLite's local YYYY-MM-DD date, so plans for today and later
     * are kept.
     */
    @Query("DELETE FROM kitchen_plans WHERE sessionKey = :scope AND planDate < date('now', 'localtime')") suspend fun prune(scope: String)
    @Query("DELETE FROM kitchen_plans WHERE sessionKey = :scope") suspend fun revoke(scope: String)
}
