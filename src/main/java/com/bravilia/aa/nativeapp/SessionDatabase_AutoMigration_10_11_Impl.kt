/*
 * Moves the schema from 10 to 11 by adding five nullable columns to `no_sales_products`.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress("DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
internal class SessionDatabase_AutoMigration_10_11_Impl : Migration(10, 11) {
  public override fun migrate(connection: SQLiteConnection) {
    // Each added column has DEFAULT NULL, so existing rows read NULL and no stored data is
    // rewritten.
    connection.execSQL("ALTER TABLE `no_sales_products` ADD COLUMN `salePrice` REAL DEFAULT NULL")
    connection.execSQL("ALTER TABLE `no_sales_products` ADD COLUMN `ssr` REAL DEFAULT NULL")
    connection.execSQL("ALTER TABLE `no_sales_products` ADD COLUMN `status` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `no_sales_products` ADD COLUMN `receiptDate` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `no_sales_products` ADD COLUMN `receiptQuantity` REAL DEFAULT NULL")
  }
}
