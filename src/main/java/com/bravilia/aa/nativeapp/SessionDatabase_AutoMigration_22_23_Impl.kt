/*
 * Room migration from schema 22 to 23 that adds the archive_access table: one row per scope text,
 * with an integer allowed flag.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassName", "unused")
class SessionDatabase_AutoMigration_22_23_Impl : Migration(22, 23) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `archive_access` (`scope` TEXT NOT NULL, `allowed` INTEGER NOT NULL, PRIMARY KEY(`scope`))")
    }
}
