/*
 * Upgrades the schema from version 59 to 60 by adding a nullable flutterQueueOrder integer column
 * to culinary_preorder_draft, NULL for existing rows.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassName", "unused")
class SessionDatabase_AutoMigration_59_60_Impl : Migration(59, 60) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `culinary_preorder_draft` ADD COLUMN `flutterQueueOrder` INTEGER DEFAULT NULL")
    }
}
