/*
 * Upgrades the schema from version 57 to 58 by adding a nullable sealedPlatformSession blob column
 * to active_session, so existing rows read NULL.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassName", "unused")
class SessionDatabase_AutoMigration_57_58_Impl : Migration(57, 58) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `active_session` ADD COLUMN `sealedPlatformSession` BLOB DEFAULT NULL")
    }
}
