/*
 * Upgrades the schema from version 61 to 62 by adding a nullable requestQuantityDecimal text
 * column to no_sales_snapshot.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassName", "unused")
class SessionDatabase_AutoMigration_61_62_Impl : Migration(61, 62) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `no_sales_snapshot` ADD COLUMN `requestQuantityDecimal` TEXT DEFAULT NULL")
    }
}
