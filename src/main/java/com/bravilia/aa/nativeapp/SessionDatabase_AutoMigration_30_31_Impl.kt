package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.annotation.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
public class SessionDatabase_AutoMigration_30_31_Impl : Migration(30, 31) {
  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `illiquids_access` (`scope` TEXT NOT NULL, `acrossStores` INTEGER NOT NULL, `indexed` INTEGER NOT NULL, `coveredStores` TEXT, PRIMARY KEY(`scope`))")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `illiquids_candidates` (`scope` TEXT NOT NULL, `store` TEXT NOT NULL, `article` TEXT NOT NULL, `networkSsr` TEXT NOT NULL, `stock` REAL, `price` REAL, PRIMARY KEY(`scope`, `store`, `article`))")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `illiquids_checks` (`scope` TEXT NOT NULL, `store` TEXT NOT NULL, `article` TEXT NOT NULL, `day` TEXT NOT NULL, `productName` TEXT, `networkSsr` TEXT, `checkedAt` TEXT, `manager` TEXT, `photo` TEXT, `showcase` INTEGER, `priceTag` INTEGER, `availability` INTEGER, `tagType` TEXT, `tagQuantity` INTEGER, `hasExclusion` INTEGER NOT NULL, `excludedUntil` TEXT, PRIMARY KEY(`scope`, `store`, `article`, `day`))")
  }
}
