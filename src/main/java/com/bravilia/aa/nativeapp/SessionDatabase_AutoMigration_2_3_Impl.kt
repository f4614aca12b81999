package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.annotation.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
public class SessionDatabase_AutoMigration_2_3_Impl : Migration(2, 3) {
  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `product_snapshot` (`scope` TEXT NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `barcode` TEXT NOT NULL, `sku` TEXT, `category` TEXT, `subgroup1` TEXT, `subgroup2` TEXT, `unit` TEXT, `imageUrl` TEXT, `version` INTEGER, `active` INTEGER NOT NULL, `sortName` TEXT NOT NULL, `searchText` TEXT NOT NULL, `exactBarcodes` TEXT NOT NULL, PRIMARY KEY(`scope`, `id`))")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `catalog_sync_state` (`scope` TEXT NOT NULL, `generation` TEXT, `synchronizedAt` INTEGER NOT NULL, PRIMARY KEY(`scope`))")
  }
}
