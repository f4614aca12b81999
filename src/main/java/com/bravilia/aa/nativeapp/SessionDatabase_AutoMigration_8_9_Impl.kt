/*
 * Upgrades the schema from version 8 to 9 by adding six nullable columns to no_sales_snapshot, one
 * statement each.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassName", "unused")
class SessionDatabase_AutoMigration_8_9_Impl : Migration(8, 9) {
    override fun migrate(connection: SQLiteConnection) {
        // SQLite adds one column per ALTER TABLE, and an error from any statement propagates out
        // of migrate.
        connection.execSQL("ALTER TABLE `no_sales_snapshot` ADD COLUMN `requestStatus` TEXT DEFAULT NULL")
        connection.execSQL("ALTER TABLE `no_sales_snapshot` ADD COLUMN `priceTagType` TEXT DEFAULT NULL")
        connection.execSQL("ALTER TABLE `no_sales_snapshot` ADD COLUMN `priceTagQuantity` TEXT DEFAULT NULL")
        // These three columns are integers rather than text, and like the others they hold NULL on
        // existing rows.
        connection.execSQL("ALTER TABLE `no_sales_snapshot` ADD COLUMN `pickingCollected` INTEGER DEFAULT NULL")
        connection.execSQL("ALTER TABLE `no_sales_snapshot` ADD COLUMN `showcaseMissing` INTEGER DEFAULT NULL")
        connection.execSQL("ALTER TABLE `no_sales_snapshot` ADD COLUMN `priceTagMissing` INTEGER DEFAULT NULL")
    }
}
