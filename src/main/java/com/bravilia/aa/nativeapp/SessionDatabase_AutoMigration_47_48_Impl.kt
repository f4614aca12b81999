/*
 * Upgrades schema 47 to 48 by adding a nullable failureMessage column to culinary preorder drafts.
 * Existing rows read NULL.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class SessionDatabase_AutoMigration_47_48_Impl : Migration(47, 48) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `culinary_preorder_draft` ADD COLUMN `failureMessage` TEXT DEFAULT NULL")
  }
}
