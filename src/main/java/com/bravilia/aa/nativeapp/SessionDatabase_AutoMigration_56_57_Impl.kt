/*
 * Upgrades the schema from version 56 to 57 by adding a nullable adminFlag integer column to
 * active_session.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassName", "unused")
class SessionDatabase_AutoMigration_56_57_Impl : Migration(56, 57) {
    override fun migrate(connection: SQLiteConnection) {
        // Existing rows hold NULL in the new column.
        connection.execSQL("ALTER TABLE `active_session` ADD COLUMN `adminFlag` INTEGER DEFAULT NULL")
    }
}
