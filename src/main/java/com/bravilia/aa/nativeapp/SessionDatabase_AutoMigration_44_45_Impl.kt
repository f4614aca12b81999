/*
 * Upgrades schema 44 to 45 by adding two nullable columns to the chat outbox, a TEXT voiceId and a
 * REAL voiceSeconds. Existing rows get NULL in both.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class SessionDatabase_AutoMigration_44_45_Impl : Migration(44, 45) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `chat_text_outbox` ADD COLUMN `voiceId` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `chat_text_outbox` ADD COLUMN `voiceSeconds` REAL DEFAULT NULL")
  }
}
