/*
 * Upgrades the schema from version 6 to 7 by creating two no_sales tables that share the scope and
 * store key columns.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassName", "unused")
class SessionDatabase_AutoMigration_6_7_Impl : Migration(6, 7) {
    override fun migrate(connection: SQLiteConnection) {
        // Holds one row per scope and store, and generation may be NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `no_sales_product_index` (`scope` TEXT NOT NULL, `store` TEXT NOT NULL, `generation` TEXT, PRIMARY KEY(`scope`, `store`))")
        // Adding productId to the key means each product appears once per scope and store, and
        // stock is a nullable real.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `no_sales_products` (`scope` TEXT NOT NULL, `store` TEXT NOT NULL, `productId` TEXT NOT NULL, `stock` REAL, PRIMARY KEY(`scope`, `store`, `productId`))")
    }
}
