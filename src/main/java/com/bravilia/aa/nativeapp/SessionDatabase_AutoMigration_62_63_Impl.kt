/*
 * Upgrades the schema from version 62 to 63 by adding one nullable column to each of two tables.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassName", "unused")
class SessionDatabase_AutoMigration_62_63_Impl : Migration(62, 63) {
    override fun migrate(connection: SQLiteConnection) {
        // The two statements touch different tables, so their order does not matter, and both new
        // columns start as NULL on existing rows.
        connection.execSQL("ALTER TABLE `no_sales_snapshot` ADD COLUMN `resetPreviousCheckedAt` TEXT DEFAULT NULL")
        connection.execSQL("ALTER TABLE `no_sales_drafts` ADD COLUMN `resetFromVersion` INTEGER DEFAULT NULL")
    }
}
