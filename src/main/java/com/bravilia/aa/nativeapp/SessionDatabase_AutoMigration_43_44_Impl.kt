/*
 * Upgrades schema 43 to 44 by adding a required photoList column to the chat outbox. Existing rows
 * get the text '[]'.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class SessionDatabase_AutoMigration_43_44_Impl : Migration(43, 44) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `chat_text_outbox` ADD COLUMN `photoList` TEXT NOT NULL DEFAULT '[]'")
  }
}
