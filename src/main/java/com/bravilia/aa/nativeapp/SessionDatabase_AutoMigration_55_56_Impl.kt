/*
 * Upgrades the schema from version 55 to 56 by adding a showReportButtons integer column to
 * no_sales_edit_access.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassName", "unused")
class SessionDatabase_AutoMigration_55_56_Impl : Migration(55, 56) {
    override fun migrate(connection: SQLiteConnection) {
        // SQLite fills a NOT NULL added column with its default, so existing rows read 1.
        connection.execSQL("ALTER TABLE `no_sales_edit_access` ADD COLUMN `showReportButtons` INTEGER NOT NULL DEFAULT 1")
    }
}
