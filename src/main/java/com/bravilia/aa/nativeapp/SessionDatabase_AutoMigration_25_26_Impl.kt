package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.annotation.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
public class SessionDatabase_AutoMigration_25_26_Impl : Migration(25, 26) {
  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `storefront_local_versions` (`scope` TEXT NOT NULL, `store` TEXT NOT NULL, `front` TEXT NOT NULL, `id` TEXT NOT NULL, `savedAt` INTEGER NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`scope`, `store`, `front`, `id`))")
  }
}
