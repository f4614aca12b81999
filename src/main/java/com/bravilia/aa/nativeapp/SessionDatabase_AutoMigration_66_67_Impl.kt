/*
 * Upgrades the schema from version 66 to 67 by adding the printFormat and printQuantity columns to
 * no_sales_drafts.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassName", "unused")
class SessionDatabase_AutoMigration_66_67_Impl : Migration(66, 67) {
    override fun migrate(connection: SQLiteConnection) {
        // Each ALTER TABLE adds a single column, and existing drafts get NULL in both.
        connection.execSQL("ALTER TABLE `no_sales_drafts` ADD COLUMN `printFormat` TEXT DEFAULT NULL")
        connection.execSQL("ALTER TABLE `no_sales_drafts` ADD COLUMN `printQuantity` INTEGER DEFAULT NULL")
    }
}
