/*
 * Upgrades the schema from version 63 to 64 by adding a nullable submittedVersion integer column
 * to no_sales_drafts, NULL for existing drafts.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassName", "unused")
class SessionDatabase_AutoMigration_63_64_Impl : Migration(63, 64) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `no_sales_drafts` ADD COLUMN `submittedVersion` INTEGER DEFAULT NULL")
    }
}
