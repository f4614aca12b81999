/*
 * Upgrades schema 41 to 42 by adding a nullable BLOB column to the active session table. Existing
 * rows get NULL.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class SessionDatabase_AutoMigration_41_42_Impl : Migration(41, 42) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `active_session` ADD COLUMN `sealedChatSession` BLOB DEFAULT NULL")
  }
}
