/*
 * Room queries for per-scope picking state: access flags, pending requests keyed by scope and
 * request id, stores, items, and records of finished imports. Every query filters on scope, so one
 * scope's rows never show up in another's. To replace a scope's stores or items as a whole, call
 * the matching clear method before the put. REPLACE only overwrites rows with equal keys, so rows
 * missing from the new list would otherwise stay.
 */
package com.bravilia.aa.nativeapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PickingDao {
  @Query("SELECT * FROM picking_access WHERE scope = :scope") suspend fun access(scope: String): PickingAccess?
  @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putAccess(access: PickingAccess)
  @Query("SELECT * FROM picking_pending WHERE scope = :scope") suspend fun pending(scope: String): List<PickingPending>
  /**
   * Returns null when no pending row matches both the scope and the request id.
   */
  @Query("SELECT * FROM picking_pending WHERE scope = :scope AND requestId = :id") suspend fun pending(scope: String, id: String): PickingPending?
  @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putPending(pending: PickingPending)
  @Query("DELETE FROM picking_pending WHERE scope = :scope AND requestId = :id") suspend fun removePending(scope: String, id: String)

  @Query("DELETE FROM picking_stores WHERE scope = :scope") suspend fun clearStores(scope: String)
  @Query("SELECT * FROM picking_stores WHERE scope = :scope") suspend fun stores(scope: String): List<PickingStore>
  @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putStores(stores: List<PickingStore>)
  @Query("DELETE FROM picking_items WHERE scope = :scope") suspend fun clearItems(scope: String)
  @Query("SELECT * FROM picking_items WHERE scope = :scope") suspend fun items(scope: String): List<PickingItem>
  @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putItems(items: List<PickingItem>)

  @Query("SELECT * FROM picking_items WHERE scope = :scope AND id = :id") suspend fun item(scope: String, id: String): PickingItem?
  @Query("SELECT 1 FROM picking_flutter_imports WHERE scope = :scope AND operation = :operation") suspend fun hasFlutterImport(scope: String, operation: String): Boolean
  /**
   * ABORT makes a record whose key already exists throw a constraint error instead of overwriting
   * it, so each import can be finished only once.
   */
  @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun finishFlutterImport(record: FlutterPickingImport)
}
