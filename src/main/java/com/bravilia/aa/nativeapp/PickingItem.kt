/*
 * Room row for one item in a scope, keyed by scope plus id, with its store, quantity, picker and
 * version.
 */
package com.bravilia.aa.nativeapp

import androidx.room.Entity

@Entity(tableName = "warehouse_items", primaryKeys = ["scope", "id"]) data class PickingItem(
  val scope: String, val id: String, val store: String, val article: String, val name: String, val barcode: String?,
  val source: String, val quantity: Int, val checkedAt: String, val manager: String?,
  val pickedBy: String?, val collected: Boolean?, val version: Long,
)
