/*
 * Moves the schema from 12 to 13 by creating two tables with composite primary keys; IF NOT EXISTS
 * leaves either table alone if it is already present.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress("DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
internal class SessionDatabase_AutoMigration_12_13_Impl : Migration(12, 13) {
  public override fun migrate(connection: SQLiteConnection) {
    // Holds one row per scope, store, day and product, so inserting the same four keys again
    // conflicts on the primary key.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `no_sales_daily_sale` (`scope` TEXT NOT NULL, `store` TEXT NOT NULL, `day` TEXT NOT NULL, `productId` TEXT NOT NULL, `quantity` REAL NOT NULL, PRIMARY KEY(`scope`, `store`, `day`, `productId`))")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `no_sales_daily_snapshot` (`scope` TEXT NOT NULL, `store` TEXT NOT NULL, `generation` TEXT, `synchronizedAt` INTEGER NOT NULL, `hasSourceRows` INTEGER NOT NULL, PRIMARY KEY(`scope`, `store`))")
  }
}
