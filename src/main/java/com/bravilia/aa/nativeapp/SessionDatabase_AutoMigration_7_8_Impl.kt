/*
 * Upgrades the schema from version 7 to 8 by adding a column to no_sales_snapshot and creating the
 * drafts and edit access tables.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassName", "unused")
class SessionDatabase_AutoMigration_7_8_Impl : Migration(7, 8) {
    override fun migrate(connection: SQLiteConnection) {
        // Expects no_sales_snapshot to exist already, and existing rows get 0 in the new NOT NULL
        // column.
        connection.execSQL("ALTER TABLE `no_sales_snapshot` ADD COLUMN `recentlyConfirmed` INTEGER NOT NULL DEFAULT 0")
        // Keyed by scope and recordId, and only availability and quantity may be NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `no_sales_drafts` (`scope` TEXT NOT NULL, `recordId` TEXT NOT NULL, `store` TEXT NOT NULL, `product` TEXT NOT NULL, `operation` TEXT NOT NULL, `baseline` TEXT NOT NULL, `showcase` INTEGER NOT NULL, `priceTag` INTEGER NOT NULL, `availability` INTEGER, `quantity` INTEGER, `checkedAt` TEXT NOT NULL, `state` TEXT NOT NULL, PRIMARY KEY(`scope`, `recordId`))")
        // The single-column key allows at most one allowed flag per scope.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `no_sales_edit_access` (`scope` TEXT NOT NULL, `allowed` INTEGER NOT NULL, PRIMARY KEY(`scope`))")
    }
}
