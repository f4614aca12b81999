/*
 * Upgrades schema 50 to 51 by adding two nullable columns: a REAL baseQuantity on product
 * snapshots and an INTEGER quantityIncluded on catalog sync state.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class SessionDatabase_AutoMigration_50_51_Impl : Migration(50, 51) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `product_snapshot` ADD COLUMN `baseQuantity` REAL DEFAULT NULL")
    connection.execSQL("ALTER TABLE `catalog_sync_state` ADD COLUMN `quantityIncluded` INTEGER DEFAULT NULL")
  }
}
