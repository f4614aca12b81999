/*
 * Upgrades schema 51 to 52 by creating an empty two-column table in which each scope and operation
 * pair can appear only once.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class SessionDatabase_AutoMigration_51_52_Impl : Migration(51, 52) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `flutter_culinary_draft_import` (`scope` TEXT NOT NULL, `operation` TEXT NOT NULL, PRIMARY KEY(`scope`, `operation`))")
  }
}
