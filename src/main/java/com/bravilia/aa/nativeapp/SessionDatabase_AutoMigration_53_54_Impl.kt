/*
 * Upgrades the session database schema from version 53 to 54 by adding one table.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassName", "unused")
class SessionDatabase_AutoMigration_53_54_Impl : Migration(53, 54) {
    override fun migrate(connection: SQLiteConnection) {
        // IF NOT EXISTS leaves an existing table untouched, and the composite key allows one row
        // per scope and operation pair.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `flutter_picking_import` (`scope` TEXT NOT NULL, `operation` TEXT NOT NULL, PRIMARY KEY(`scope`, `operation`))")
    }
}
