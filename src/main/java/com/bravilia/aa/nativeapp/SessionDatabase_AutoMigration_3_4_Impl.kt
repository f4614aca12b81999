/*
 * Upgrades schema 3 to 4 by creating four empty warehouse tables for items, stores, access flags
 * and pending requests, each keyed first by scope.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class SessionDatabase_AutoMigration_3_4_Impl : Migration(3, 4) {
  override fun migrate(connection: SQLiteConnection) {
    // barcode, manager, pickedBy and collected are nullable with no default, so inserts may leave
    // them out. version is required.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `warehouse_items` (`scope` TEXT NOT NULL, `id` TEXT NOT NULL, `store` TEXT NOT NULL, `article` TEXT NOT NULL, `name` TEXT NOT NULL, `barcode` TEXT, `source` TEXT NOT NULL, `quantity` INTEGER NOT NULL, `checkedAt` TEXT NOT NULL, `manager` TEXT, `pickedBy` TEXT, `collected` INTEGER, `version` INTEGER NOT NULL, PRIMARY KEY(`scope`, `id`))")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `warehouse_stores` (`scope` TEXT NOT NULL, `code` TEXT NOT NULL, `title` TEXT NOT NULL, PRIMARY KEY(`scope`, `code`))")
    // With scope as the only key, this table holds at most one row per scope.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `warehouse_access` (`scope` TEXT NOT NULL, `canCollect` INTEGER NOT NULL, PRIMARY KEY(`scope`))")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `warehouse_pending` (`scope` TEXT NOT NULL, `requestId` TEXT NOT NULL, `desired` INTEGER NOT NULL, `baseVersion` INTEGER NOT NULL, `attempt` TEXT, `submitted` INTEGER, `submittedVersion` INTEGER, `conflict` INTEGER NOT NULL, PRIMARY KEY(`scope`, `requestId`))")
  }
}
