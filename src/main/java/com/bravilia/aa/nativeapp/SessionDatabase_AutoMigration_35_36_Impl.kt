package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.annotation.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
public class SessionDatabase_AutoMigration_35_36_Impl : Migration(35, 36) {
  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `stock_actualization_state` ADD COLUMN `receiptDate` TEXT DEFAULT NULL")
  }
}
