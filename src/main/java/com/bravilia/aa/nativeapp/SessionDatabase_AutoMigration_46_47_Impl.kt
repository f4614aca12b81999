/*
 * Upgrades schema 46 to 47 by adding a nullable summaryFloor to culinary drafts and creating an
 * empty summary-receipt table.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class SessionDatabase_AutoMigration_46_47_Impl : Migration(46, 47) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `culinary_draft` ADD COLUMN `summaryFloor` INTEGER DEFAULT NULL")
    // The table holds one row per scope, day, store, product and slot. floor is required here,
    // although summaryFloor is nullable on drafts.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `culinary_summary_receipt` (`scope` TEXT NOT NULL, `day` TEXT NOT NULL, `store` TEXT NOT NULL, `product` TEXT NOT NULL, `slot` TEXT NOT NULL, `floor` INTEGER NOT NULL, PRIMARY KEY(`scope`, `day`, `store`, `product`, `slot`))")
  }
}
