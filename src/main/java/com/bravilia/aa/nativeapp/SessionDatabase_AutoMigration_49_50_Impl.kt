/*
 * Upgrades schema 49 to 50 by creating an empty interim-photo table.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class SessionDatabase_AutoMigration_49_50_Impl : Migration(49, 50) {
  override fun migrate(connection: SQLiteConnection) {
    // The table repeats the posting-check columns with the same defaults and adds entry and
    // settled. It is keyed by scope and entry instead, so one day, store, product and slot may
    // hold several rows.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `culinary_interim_photo` (`entry` TEXT NOT NULL, `settled` INTEGER NOT NULL, `scope` TEXT NOT NULL, `day` TEXT NOT NULL, `store` TEXT NOT NULL, `product` TEXT NOT NULL, `slot` TEXT NOT NULL, `version` INTEGER NOT NULL, `baseOperation` TEXT, `operation` TEXT NOT NULL, `capturedAt` INTEGER NOT NULL, `stock` TEXT, `reset` INTEGER NOT NULL, `state` TEXT NOT NULL DEFAULT 'Local', `photo` TEXT NOT NULL DEFAULT '', `confirmedStock` INTEGER NOT NULL DEFAULT 0, `localPhoto` TEXT, `summaryFloor` INTEGER, PRIMARY KEY(`scope`, `entry`))")
  }
}
