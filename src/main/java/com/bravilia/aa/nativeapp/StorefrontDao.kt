/*
 * A Room data-access interface over the storefront tables, where every query is scoped by a
 * user_id column passed in as scope and most also by store_code and instance_id. Assortment rows
 * mark which articles a store carries, and assortment joins them to storefront_item rows under a
 * separate catalog scope. storefront_read holds cached snapshots by kind, and a revoked snapshot
 * is overwritten with an envelope starting with DENIAL, which hasDenial and clearDenial match by
 * prefix. Local versions leave the 'local_pending' state through acknowledgeVersion, and queued
 * photos get a file path once before finishPhotos deletes them.
 */
package com.bravilia.aa.nativeapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface StorefrontDao {
    /**
     * REPLACE overwrites a row with the same primary key instead of failing, so writing an article
     * again replaces its earlier state.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun writeAssortment(rows: List<StorefrontAssortmentState>)
    /**
     * Returns null when this store has no stored row for the article.
     */
    @Query("select * from storefront_assortment where user_id=:scope and store_code=:store and article=:article limit 1")
    suspend fun assortmentState(scope: String, store: String, article: String): StorefrontAssortmentState?
    @Query("select * from storefront_item where user_id=:catalogScope and article in (select article from storefront_assortment where user_id=:scope and store_code=:store and assorted=1)")
    suspend fun assortment(scope: String, store: String, catalogScope: String): List<StorefrontItem>
    /** Drops this principal's stored assortment for one store. */
    @Query("delete from storefront_assortment where user_id=:scope and store_code=:store")
    suspend fun clearAssortment(scope: String, store: String)
    /** Forgets that a store's assortment was downloaded for this principal,
     *  so it is fetched again. */
    @Query("delete from storefront_store where user_id=:scope and store_code=:store")
    suspend fun clearAssortmentStamp(scope: String, store: String)
    /**
     * A snapshot with the same primary key replaces the older one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(record: CachedStorefront)
    /**
     * Returns null when nothing of this kind is cached for that front.
     */
    @Query("select * from storefront_read where user_id=:scope and store_code=:store and instance_id=:front and kind=:kind limit 1")
    suspend fun read(scope: String, store: String, front: String, kind: String): CachedStorefront?
    @Query("select * from storefront_read where user_id=:scope and kind='directory' order by requested_at desc")
    suspend fun listings(scope: String): List<CachedStorefront>
    /** Every cached report snapshot for a store, newest first. */
    @Query("select * from storefront_read where user_id=:scope and store_code=:store and kind like 'report:%' order by requested_at desc")
    suspend fun cachedReports(scope: String, store: String): List<CachedStorefront>
    /** Whether access to this report has been revoked. */
    @Query("select count(*)>0 from storefront_read where user_id=:scope and store_code=:store and instance_id=:front and envelope like 'DENIAL%'")
    suspend fun hasDenial(scope: String, store: String, front: String): Boolean
    /**
     * Deletes only rows whose envelope starts with DENIAL, so ordinary snapshots of the same front
     * survive.
     */
    @Query("delete from storefront_read where user_id=:scope and store_code=:store and instance_id=:front and envelope like 'DENIAL%'")
    suspend fun clearDenial(scope: String, store: String, front: String)
    /** Replaces a revoked report's snapshot with a denial marker. */
    @Query("update storefront_read set envelope='DENIAL_FORBIDDEN:Arc',json='' where user_id=:scope and store_code=:store and instance_id=:front")
    suspend fun revokeReport(scope: String, store: String, front: String)
    /**
     * Denies every cached row of the store across all fronts and kinds; directory rows get an
     * empty JSON array, all other kinds an empty string.
     */
    @Query("update storefront_read set envelope='DENIAL_FORBIDDEN:NativeStore',json=Case When kind='directory' Then '[]' Else '' End where user_id=:scope and store_code=:store")
    suspend fun revokeStore(scope: String, store: String)
    /**
     * REPLACE lets a later save of the same key overwrite the stored version.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveVersion(version: StorefrontLocalVersion)
    /**
     * Changes the payload only while the row is still 'local_pending' and returns the number of
     * rows changed, so 0 tells the caller the version is missing or has already left that state.
     */
    @Query("update storefront_version set payload=:payload where user_id=:scope and store_code=:store and instance_id=:front and id=:id and state='local_pending'")
    suspend fun updatePendingVersionPayload(
        scope: String,
        store: String,
        front: String,
        id: String,
        payload: String,
    ): Int
    /**
     * Returns null when no version of this front has that id.
     */
    @Query("select * from storefront_version where user_id=:scope and store_code=:store and instance_id=:front and id=:id")
    suspend fun localVersion(scope: String, store: String, front: String, id: String): StorefrontLocalVersion?
    @Query("select * from storefront_version where user_id=:scope and store_code=:store and timestamp>0 order by instance_id,timestamp desc")
    suspend fun newestVersions(scope: String, store: String): List<StorefrontLocalVersion>
    /**
     * Ordering by state text groups the states alphabetically, for example 'confirmed' before
     * 'local_pending', each newest first.
     */
    @Query("select * from storefront_version where user_id=:scope and store_code=:store and instance_id=:front order by state,timestamp desc")
    suspend fun localVersions(scope: String, store: String, front: String): List<StorefrontLocalVersion>
    /**
     * Spans all stores of the account, and only rows with an empty origin_scope that are not yet
     * confirmed.
     */
    @Query("select * from storefront_version where user_id=:scope and origin_scope='' and state!='confirmed'")
    suspend fun pendingVersions(scope: String): List<StorefrontLocalVersion>
    /**
     * REPLACE overwrites a queued photo with the same primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addPhotos(photos: List<StorefrontPendingPhoto>)
    /**
     * Oldest photo of the front comes first.
     */
    @Query("select * from storefront_photo where user_id=:scope and store_code=:store and instance_id=:front order by timestamp")
    suspend fun pendingPhotos(scope: String, store: String, front: String): List<StorefrontPendingPhoto>
    /** Every unsent photo of the account. */
    @Query("select * from storefront_photo where user_id=:scope order by store_code,instance_id,timestamp")
    suspend fun pendingPhotos(scope: String): List<StorefrontPendingPhoto>
    /** Fronts of a store that still have unsent photos. */
    @Query("select distinct instance_id from storefront_photo where user_id=:scope and store_code=:store")
    suspend fun frontsWithPendingPhotos(scope: String, store: String): List<String>
    /**
     * The empty file_path guard means a repeated call for the same photo keeps the first recorded
     * path.
     */
    @Query("update storefront_photo set file_path=:path where user_id=:scope and store_code=:store and instance_id=:front and id=:id and file_path=''")
    suspend fun recordPhotoUpload(scope: String, store: String, front: String, id: String, path: String)
    /**
     * An empty id list matches nothing, so nothing is deleted.
     */
    @Query("delete from storefront_photo where user_id=:scope and store_code=:store and instance_id=:front and id in (:ids)")
    suspend fun finishPhotos(scope: String, store: String, front: String, ids: List<String>)
    /**
     * Marks the version confirmed at the server time and empties its payload, changes, media and
     * error, so pendingVersions no longer returns it.
     */
    @Query("update storefront_version set server_timestamp=:confirmedAt,local_timestamp=0,payload='',state='confirmed',changes='',media_json='[]',sync_error='' where user_id=:scope and store_code=:store and instance_id=:front and id=:id")
    suspend fun acknowledgeVersion(scope: String, store: String, front: String, id: String, confirmedAt: Long)
    /** Removes cached reports of principals that no longer have a session. */
    @Query("delete from storefront_read where user_id != :scope and user_id not in (select user_id from session where role is not null and role!='')")
    suspend fun prune(scope: String)
}
