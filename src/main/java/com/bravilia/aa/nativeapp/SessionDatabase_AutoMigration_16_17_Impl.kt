/*
 * Moves the schema from 16 to 17 by adding nullable `localPhoto` to `culinary_draft`; existing
 * drafts read it as NULL.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress("DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
internal class SessionDatabase_AutoMigration_16_17_Impl : Migration(16, 17) {
  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `culinary_draft` ADD COLUMN `localPhoto` TEXT DEFAULT NULL")
  }
}
