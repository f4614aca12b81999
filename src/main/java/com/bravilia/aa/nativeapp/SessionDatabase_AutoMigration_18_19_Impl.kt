package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.annotation.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
public class SessionDatabase_AutoMigration_18_19_Impl : Migration(18, 19) {
  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `culinary_preorders` (`scope` TEXT NOT NULL, `day` TEXT NOT NULL, `payload` TEXT NOT NULL, `usedAt` INTEGER NOT NULL, PRIMARY KEY(`scope`, `day`))")
  }
}
