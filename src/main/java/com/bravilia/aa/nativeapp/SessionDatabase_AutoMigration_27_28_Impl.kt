package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.annotation.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
public class SessionDatabase_AutoMigration_27_28_Impl : Migration(27, 28) {
  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `storefront_local_versions` ADD COLUMN `syncedAt` INTEGER DEFAULT NULL")
  }
}
