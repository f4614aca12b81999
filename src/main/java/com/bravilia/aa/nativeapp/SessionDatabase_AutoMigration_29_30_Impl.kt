package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.annotation.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
public class SessionDatabase_AutoMigration_29_30_Impl : Migration(29, 30) {
  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `stock_actualization_access` (`scope` TEXT NOT NULL, `allowsOtherStores` INTEGER NOT NULL, `priceVisible` INTEGER NOT NULL, `receiptVisible` INTEGER NOT NULL, `ssrVisible` INTEGER NOT NULL, PRIMARY KEY(`scope`))")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `stock_actualization_state` (`scope` TEXT NOT NULL, `store` TEXT NOT NULL, `productId` TEXT NOT NULL, `report` TEXT, `stock` REAL, `price` REAL, `ssr` REAL, `stockDays` REAL, PRIMARY KEY(`scope`, `store`, `productId`))")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_stock_actualization_state_scope_productId` ON `stock_actualization_state` (`scope`, `productId`)")
  }
}
