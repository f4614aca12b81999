/*
 * Room migration from schema 34 to 35 that adds store_task_snapshots, which holds one text payload
 * per scope key.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassName", "unused")
class SessionDatabase_AutoMigration_34_35_Impl : Migration(34, 35) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `store_task_snapshots` (`scope` TEXT NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`scope`))")
    }
}
