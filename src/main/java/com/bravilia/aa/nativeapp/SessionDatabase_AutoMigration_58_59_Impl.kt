/*
 * Upgrades the schema from version 58 to 59 by adding a nullable flutterImport text column to
 * no_sales_drafts, so existing drafts read NULL.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassName", "unused")
class SessionDatabase_AutoMigration_58_59_Impl : Migration(58, 59) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `no_sales_drafts` ADD COLUMN `flutterImport` TEXT DEFAULT NULL")
    }
}
