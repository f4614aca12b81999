/*
 * Upgrades the session database from schema 37 to 38 by adding one empty table for report drafts
 * keyed by scope, task and store.
 */
package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class SessionDatabase_AutoMigration_37_38_Impl : Migration(37, 38) {
  override fun migrate(connection: SQLiteConnection) {
    // IF NOT EXISTS makes a rerun leave an existing table untouched.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `store_task_report_drafts` (`scope` TEXT NOT NULL, `taskId` TEXT NOT NULL, `store` TEXT NOT NULL, `added` TEXT NOT NULL, `removed` TEXT NOT NULL, `photos` TEXT NOT NULL, PRIMARY KEY(`scope`, `taskId`, `store`))")
  }
}
