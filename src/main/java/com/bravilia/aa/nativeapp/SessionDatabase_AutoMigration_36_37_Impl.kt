package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.annotation.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
public class SessionDatabase_AutoMigration_36_37_Impl : Migration(36, 37) {
  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `stock_actualization_access` ADD COLUMN `statusVisible` INTEGER NOT NULL DEFAULT 0")
    connection.execSQL("ALTER TABLE `stock_actualization_state` ADD COLUMN `status` TEXT DEFAULT NULL")
  }
}
