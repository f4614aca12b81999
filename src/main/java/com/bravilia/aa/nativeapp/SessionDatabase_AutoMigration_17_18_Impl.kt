/*
 * Moves the schema from 17 to 18 by creating `culinary_history`. Because `before` is part of the
 * primary key, one product can hold several payloads for the same scope, day and store, as long as
 * each `before` value differs.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress("DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
internal class SessionDatabase_AutoMigration_17_18_Impl : Migration(17, 18) {
  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `culinary_history` (`scope` TEXT NOT NULL, `day` TEXT NOT NULL, `store` TEXT NOT NULL, `product` TEXT NOT NULL, `before` TEXT NOT NULL, `payload` TEXT NOT NULL, `usedAt` INTEGER NOT NULL, PRIMARY KEY(`scope`, `day`, `store`, `product`, `before`))")
  }
}
