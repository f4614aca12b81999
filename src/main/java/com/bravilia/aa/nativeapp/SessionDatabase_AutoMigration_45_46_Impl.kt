/*
 * Upgrades schema 45 to 46 by adding a nullable provisionalFrom text column to the culinary
 * overview table. Existing rows get NULL.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class SessionDatabase_AutoMigration_45_46_Impl : Migration(45, 46) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `culinary_overview` ADD COLUMN `provisionalFrom` TEXT DEFAULT NULL")
  }
}
