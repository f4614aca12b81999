/*
 * Moves the schema from 13 to 14 by creating `culinary_overview`, with one row per scope, day and
 * store. Each row holds a text payload plus integer `serverTime` and `usedAt` values; IF NOT
 * EXISTS skips an existing table.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress("DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
internal class SessionDatabase_AutoMigration_13_14_Impl : Migration(13, 14) {
  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `culinary_overview` (`scope` TEXT NOT NULL, `day` TEXT NOT NULL, `store` TEXT NOT NULL, `serverTime` INTEGER NOT NULL, `payload` TEXT NOT NULL, `usedAt` INTEGER NOT NULL, PRIMARY KEY(`scope`, `day`, `store`))")
  }
}
