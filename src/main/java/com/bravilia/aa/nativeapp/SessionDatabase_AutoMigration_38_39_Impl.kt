/*
 * Upgrades schema 38 to 39 by adding a nullable manager column to product snapshots, then passes
 * the same connection to a post-migration hook.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class SessionDatabase_AutoMigration_38_39_Impl : Migration(38, 39) {
  private val callback: AutoMigrationSpec = RefreshProductIdentityAfterUpgrade()

  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `product_snapshot` ADD COLUMN `manager` TEXT DEFAULT NULL")
    // Runs after the ALTER, so the hook can already see the new column.
    callback.onPostMigrate(connection)
  }
}
