/*
 * Upgrades schema 4 to 5 by creating an empty no-sales snapshot table keyed by scope and id.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class SessionDatabase_AutoMigration_4_5_Impl : Migration(4, 5) {
  override fun migrate(connection: SQLiteConnection) {
    // Only scope, id, productId, storeCode and synced are required. Every other column, including
    // the INTEGER flags, may be NULL.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `no_sales_snapshot` (`scope` TEXT NOT NULL, `id` TEXT NOT NULL, `productId` TEXT NOT NULL, `barcode` TEXT, `productName` TEXT, `storeCode` TEXT NOT NULL, `showcase` INTEGER, `priceTag` INTEGER, `availability` INTEGER, `requestQuantity` INTEGER, `createdAt` TEXT, `checkedAt` TEXT, `userId` TEXT, `userName` TEXT, `photoUrl` TEXT, `synced` INTEGER NOT NULL, PRIMARY KEY(`scope`, `id`))")
  }
}
