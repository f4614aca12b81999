/*
 * Upgrades schema 42 to 43 by creating an empty outbox table for chat text messages.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class SessionDatabase_AutoMigration_42_43_Impl : Migration(42, 43) {
  override fun migrate(connection: SQLiteConnection) {
    // Rows are unique per scope and id. replyId and quote are the only optional columns.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_text_outbox` (`scope` TEXT NOT NULL, `id` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `content` TEXT NOT NULL, `replyId` TEXT, `quote` TEXT, `createdAt` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, `failed` INTEGER NOT NULL, PRIMARY KEY(`scope`, `id`))")
  }
}
