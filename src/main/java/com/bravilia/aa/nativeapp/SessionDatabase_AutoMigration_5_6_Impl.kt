/*
 * Room migration from schema 5 to 6 that adds flutter_session_import, whose only column, slot, is
 * also its primary key.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassName", "unused")
class SessionDatabase_AutoMigration_5_6_Impl : Migration(5, 6) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `flutter_session_import` (`slot` INTEGER NOT NULL, PRIMARY KEY(`slot`))")
    }
}
