/*
 * Upgrades schema 40 to 41 by adding a nullable branding column to the active session table.
 * Existing rows get NULL.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class SessionDatabase_AutoMigration_40_41_Impl : Migration(40, 41) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `active_session` ADD COLUMN `branding` TEXT DEFAULT NULL")
  }
}
