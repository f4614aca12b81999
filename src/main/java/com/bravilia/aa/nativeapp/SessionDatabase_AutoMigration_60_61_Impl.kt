/*
 * Upgrades the schema from version 60 to 61 by creating the no_sales_flutter_receipts table.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassName", "unused")
class SessionDatabase_AutoMigration_60_61_Impl : Migration(60, 61) {
    override fun migrate(connection: SQLiteConnection) {
        // It has the same shape as flutter_picking_import, with one row per scope and operation
        // pair, and IF NOT EXISTS skips a table that is already there.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `no_sales_flutter_receipts` (`scope` TEXT NOT NULL, `operation` TEXT NOT NULL, PRIMARY KEY(`scope`, `operation`))")
    }
}
