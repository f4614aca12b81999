/*
 * Upgrades schema 39 to 40 in three steps: it widens the stock actualization access table, widens
 * the state table, and rebuilds the daily-sale table through a copy. The rebuilt table ends with
 * the four-column primary key and the index shown. Existing rows keep their data, and the added
 * columns start as NULL or 0.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class SessionDatabase_AutoMigration_39_40_Impl : Migration(39, 40) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `stock_actualization_access` ADD COLUMN `catalogFields` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `stock_actualization_access` ADD COLUMN `assignedOnly` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `stock_actualization_access` ADD COLUMN `generation` TEXT DEFAULT NULL")
    // SQLite needs a non-null default to add a NOT NULL column, so existing rows get 0 here and in
    // the next column.
    connection.execSQL("ALTER TABLE `stock_actualization_access` ADD COLUMN `synchronizedAt` INTEGER NOT NULL DEFAULT 0")
    connection.execSQL("ALTER TABLE `stock_actualization_access` ADD COLUMN `dailySalesVisible` INTEGER NOT NULL DEFAULT 0")
    connection.execSQL("ALTER TABLE `stock_actualization_state` ADD COLUMN `markup` REAL DEFAULT NULL")
    connection.execSQL("ALTER TABLE `stock_actualization_state` ADD COLUMN `minimum` REAL DEFAULT NULL")
    connection.execSQL("ALTER TABLE `stock_actualization_state` ADD COLUMN `margin` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `stock_actualization_state` ADD COLUMN `clusterStatus` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `stock_actualization_state` ADD COLUMN `receiptQuantity` REAL DEFAULT NULL")
    connection.execSQL("ALTER TABLE `stock_actualization_state` ADD COLUMN `receiptPrice` REAL DEFAULT NULL")
    connection.execSQL("ALTER TABLE `stock_actualization_state` ADD COLUMN `supplier` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `stock_actualization_state` ADD COLUMN `requestDate` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `stock_actualization_state` ADD COLUMN `requestQuantity` REAL DEFAULT NULL")
    connection.execSQL("ALTER TABLE `stock_actualization_state` ADD COLUMN `requestSupplier` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `stock_actualization_state` ADD COLUMN `absence` TEXT DEFAULT NULL")
    // Building the replacement under a temporary name keeps the old table readable for the copy
    // below.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `_new_no_sales_daily_sale` (`scope` TEXT NOT NULL, `store` TEXT NOT NULL, `day` TEXT NOT NULL, `productId` TEXT NOT NULL, `quantity` REAL NOT NULL, PRIMARY KEY(`scope`, `store`, `day`, `productId`))")
    // Copies only these five columns. If two old rows share scope, store, day and productId, the
    // insert hits the primary key, execSQL throws and the migration stops.
    connection.execSQL("INSERT INTO `_new_no_sales_daily_sale` (`scope`,`store`,`day`,`productId`,`quantity`) SELECT `scope`,`store`,`day`,`productId`,`quantity` FROM `no_sales_daily_sale`")
    connection.execSQL("DROP TABLE `no_sales_daily_sale`")
    // Dropping and then renaming gives the new table the original name that queries use.
    connection.execSQL("ALTER TABLE `_new_no_sales_daily_sale` RENAME TO `no_sales_daily_sale`")
    // The index is created after the rename because dropping the old table also dropped its
    // indexes. Its column order (scope, productId, store, day) differs from the key order.
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_no_sales_daily_sale_scope_productId_store_day` ON `no_sales_daily_sale` (`scope`, `productId`, `store`, `day`)")
  }
}
