/*
 * Upgrades schema 52 to 53 by adding six nullable columns to product snapshots, one to catalog
 * sync state and one to stock actualization state. It then runs a post-migration hook on the same
 * connection.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class SessionDatabase_AutoMigration_52_53_Impl : Migration(52, 53) {
  /**
   * This is created when the migration object is constructed, not when migrate runs.
   */
  private val callback: AutoMigrationSpec = RefreshCatalogNoteFieldsAfterUpgrade()

  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `product_snapshot` ADD COLUMN `description` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `product_snapshot` ADD COLUMN `cluster` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `product_snapshot` ADD COLUMN `baseMinimum` REAL DEFAULT NULL")
    connection.execSQL("ALTER TABLE `product_snapshot` ADD COLUMN `createdAt` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `product_snapshot` ADD COLUMN `updatedAt` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `product_snapshot` ADD COLUMN `lastModifiedBy` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `catalog_sync_state` ADD COLUMN `minimumIncluded` INTEGER DEFAULT NULL")
    connection.execSQL("ALTER TABLE `stock_actualization_state` ADD COLUMN `noteFields` TEXT DEFAULT NULL")
    // The hook is called last so it sees all eight new columns. Each is NULL in existing rows
    // until something writes to it.
    callback.onPostMigrate(connection)
  }
}
