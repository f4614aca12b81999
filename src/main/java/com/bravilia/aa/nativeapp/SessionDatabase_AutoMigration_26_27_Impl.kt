package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.annotation.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
public class SessionDatabase_AutoMigration_26_27_Impl : Migration(26, 27) {
  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `storefront_assortment` (`scope` TEXT NOT NULL, `store` TEXT NOT NULL, `article` TEXT NOT NULL, `status` TEXT, `cluster` TEXT, PRIMARY KEY(`scope`, `store`, `article`))")
  }
}
