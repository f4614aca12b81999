/*
 * Upgrades the schema from version 65 to 66 by adding a nullable exclusionEdit text column to
 * no_sales_drafts.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassName", "unused")
class SessionDatabase_AutoMigration_65_66_Impl : Migration(65, 66) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `no_sales_drafts` ADD COLUMN `exclusionEdit` TEXT DEFAULT NULL")
    }
}
