/*
 * Moves the schema from 11 to 12 by adding nullable `basePrice` to `product_snapshot` and nullable
 * integer `priceIncluded` to `catalog_sync_state`; existing rows read both as NULL.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress("DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
internal class SessionDatabase_AutoMigration_11_12_Impl : Migration(11, 12) {
  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `product_snapshot` ADD COLUMN `basePrice` REAL DEFAULT NULL")
    connection.execSQL("ALTER TABLE `catalog_sync_state` ADD COLUMN `priceIncluded` INTEGER DEFAULT NULL")
  }
}
