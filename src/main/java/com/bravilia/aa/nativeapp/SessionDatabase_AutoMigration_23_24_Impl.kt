package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.annotation.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
public class SessionDatabase_AutoMigration_23_24_Impl : Migration(23, 24) {
  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `storefront_cache` (`scope` TEXT NOT NULL, `store` TEXT NOT NULL, `front` TEXT NOT NULL, `payload` TEXT NOT NULL, `readAt` INTEGER NOT NULL, PRIMARY KEY(`scope`, `store`, `front`))")
  }
}
