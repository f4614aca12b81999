package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.annotation.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
public class SessionDatabase_AutoMigration_28_29_Impl : Migration(28, 29) {
  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `storefront_pending_photos` (`scope` TEXT NOT NULL, `store` TEXT NOT NULL, `front` TEXT NOT NULL, `id` TEXT NOT NULL, `frontName` TEXT NOT NULL, `capturedAt` TEXT NOT NULL, `uploadedPath` TEXT, PRIMARY KEY(`scope`, `store`, `front`, `id`))")
  }
}
