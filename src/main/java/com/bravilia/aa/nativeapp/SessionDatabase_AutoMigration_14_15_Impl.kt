/*
 * Moves the schema from 14 to 15 by creating `culinary_draft`, keyed by scope, day, store, product
 * and slot.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress("DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
internal class SessionDatabase_AutoMigration_14_15_Impl : Migration(14, 15) {
  public override fun migrate(connection: SQLiteConnection) {
    // Only `baseOperation` and `stock` accept NULL; `version`, `capturedAt` and `reset` are
    // required integers.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `culinary_draft` (`scope` TEXT NOT NULL, `day` TEXT NOT NULL, `store` TEXT NOT NULL, `product` TEXT NOT NULL, `slot` TEXT NOT NULL, `version` INTEGER NOT NULL, `baseOperation` TEXT, `operation` TEXT NOT NULL, `capturedAt` INTEGER NOT NULL, `stock` TEXT, `reset` INTEGER NOT NULL, PRIMARY KEY(`scope`, `day`, `store`, `product`, `slot`))")
  }
}
