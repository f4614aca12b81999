package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.annotation.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
public class SessionDatabase_AutoMigration_1_2_Impl : Migration(1, 2) {
  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `store_snapshot` (`endpoint` TEXT NOT NULL, `organization` TEXT NOT NULL, `actorId` TEXT NOT NULL, `code` TEXT NOT NULL, `title` TEXT NOT NULL, PRIMARY KEY(`endpoint`, `organization`, `actorId`, `code`))")
  }
}
