/*
 * Upgrades schema 48 to 49 by creating an empty posting-check table keyed by scope, day, store,
 * product and slot.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class SessionDatabase_AutoMigration_48_49_Impl : Migration(48, 49) {
  override fun migrate(connection: SQLiteConnection) {
    // When an insert omits them, state defaults to 'Local' and confirmedStock to 0. photo also has
    // a default, so it is never NULL.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `culinary_posting_check` (`scope` TEXT NOT NULL, `day` TEXT NOT NULL, `store` TEXT NOT NULL, `product` TEXT NOT NULL, `slot` TEXT NOT NULL, `version` INTEGER NOT NULL, `baseOperation` TEXT, `operation` TEXT NOT NULL, `capturedAt` INTEGER NOT NULL, `stock` TEXT, `reset` INTEGER NOT NULL, `state` TEXT NOT NULL DEFAULT 'Local', `photo` TEXT NOT NULL DEFAULT '', `confirmedStock` INTEGER NOT NULL DEFAULT 0, `localPhoto` TEXT, `summaryFloor` INTEGER, PRIMARY KEY(`scope`, `day`, `store`, `product`, `slot`))")
  }
}
