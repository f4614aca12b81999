/*
 * Upgrades the schema from version 68 to 69 by adding a nullable avatar text column to
 * active_session.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassName", "unused")
class SessionDatabase_AutoMigration_68_69_Impl : Migration(68, 69) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `active_session` ADD COLUMN `avatar` TEXT DEFAULT NULL")
    }
}
