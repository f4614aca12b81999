/*
 * Moves the schema from 15 to 16 by adding three NOT NULL columns to `culinary_draft`.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress("DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
internal class SessionDatabase_AutoMigration_15_16_Impl : Migration(15, 16) {
  public override fun migrate(connection: SQLiteConnection) {
    // SQLite needs a non-null default to add a NOT NULL column, so existing drafts get state
    // 'Local', an empty photo and `confirmedStock` 0.
    connection.execSQL("ALTER TABLE `culinary_draft` ADD COLUMN `state` TEXT NOT NULL DEFAULT 'Local'")
    connection.execSQL("ALTER TABLE `culinary_draft` ADD COLUMN `photo` TEXT NOT NULL DEFAULT ''")
    connection.execSQL("ALTER TABLE `culinary_draft` ADD COLUMN `confirmedStock` INTEGER NOT NULL DEFAULT 0")
  }
}
