/*
 * Upgrades the schema from version 9 to 10 by adding a nullable excludeUntil text column to
 * no_sales_snapshot, NULL for existing rows.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassName", "unused")
class SessionDatabase_AutoMigration_9_10_Impl : Migration(9, 10) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `no_sales_snapshot` ADD COLUMN `excludeUntil` TEXT DEFAULT NULL")
    }
}
