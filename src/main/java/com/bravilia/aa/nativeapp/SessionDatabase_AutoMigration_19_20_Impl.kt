package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.annotation.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
public class SessionDatabase_AutoMigration_19_20_Impl : Migration(19, 20) {
  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `culinary_preorder_draft` (`scope` TEXT NOT NULL, `id` TEXT NOT NULL, `operation` TEXT NOT NULL, `version` INTEGER NOT NULL, `sourceDay` TEXT NOT NULL, `day` TEXT NOT NULL, `storeCode` TEXT NOT NULL, `store` TEXT NOT NULL, `productId` TEXT NOT NULL, `product` TEXT NOT NULL, `due` TEXT NOT NULL, `weight` TEXT NOT NULL, `note` TEXT NOT NULL, `creator` TEXT NOT NULL, `cancelled` INTEGER NOT NULL, PRIMARY KEY(`scope`, `id`))")
  }
}
