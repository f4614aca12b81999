/*
 * Upgrades the schema from version 54 to 55 by adding a fullHistory integer column to
 * no_sales_daily_snapshot.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassName", "unused")
class SessionDatabase_AutoMigration_54_55_Impl : Migration(54, 55) {
    override fun migrate(connection: SQLiteConnection) {
        // A NOT NULL column added to existing rows needs a default, so every existing row reads 0.
        connection.execSQL("ALTER TABLE `no_sales_daily_snapshot` ADD COLUMN `fullHistory` INTEGER NOT NULL DEFAULT 0")
    }
}
