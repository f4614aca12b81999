/*
 * Upgrades the schema from version 64 to 65 by adding two nullable text columns to
 * no_sales_drafts.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassName", "unused")
class SessionDatabase_AutoMigration_64_65_Impl : Migration(64, 65) {
    override fun migrate(connection: SQLiteConnection) {
        // SQLite adds one column per ALTER TABLE, so this takes two statements, and both columns
        // read NULL on existing drafts.
        connection.execSQL("ALTER TABLE `no_sales_drafts` ADD COLUMN `localPhoto` TEXT DEFAULT NULL")
        connection.execSQL("ALTER TABLE `no_sales_drafts` ADD COLUMN `uploadedPhoto` TEXT DEFAULT NULL")
    }
}
