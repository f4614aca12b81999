/*
 * Upgrades the schema from version 67 to 68 by adding a removePhoto integer column to
 * no_sales_drafts.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassName", "unused")
class SessionDatabase_AutoMigration_67_68_Impl : Migration(67, 68) {
    override fun migrate(connection: SQLiteConnection) {
        // NOT NULL requires the default, so every existing draft starts at 0.
        connection.execSQL("ALTER TABLE `no_sales_drafts` ADD COLUMN `removePhoto` INTEGER NOT NULL DEFAULT 0")
    }
}
