package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.annotation.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
public class SessionDatabase_AutoMigration_33_34_Impl : Migration(33, 34) {
  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `illiquids_candidates` ADD COLUMN `stockDays` REAL DEFAULT NULL")
    connection.execSQL("ALTER TABLE `illiquids_candidates` ADD COLUMN `status` TEXT DEFAULT NULL")
  }
}
