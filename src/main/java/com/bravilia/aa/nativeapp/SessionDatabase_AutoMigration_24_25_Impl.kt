package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.annotation.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
public class SessionDatabase_AutoMigration_24_25_Impl : Migration(24, 25) {
  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `_new_storefront_cache` (`scope` TEXT NOT NULL, `store` TEXT NOT NULL, `front` TEXT NOT NULL, `kind` TEXT NOT NULL DEFAULT 'latest', `payload` TEXT NOT NULL, `readAt` INTEGER NOT NULL, PRIMARY KEY(`scope`, `store`, `front`, `kind`))")
    connection.execSQL("INSERT INTO `_new_storefront_cache` (`scope`,`store`,`front`,`payload`,`readAt`) SELECT `scope`,`store`,`front`,`payload`,`readAt` FROM `storefront_cache`")
    connection.execSQL("DROP TABLE `storefront_cache`")
    connection.execSQL("ALTER TABLE `_new_storefront_cache` RENAME TO `storefront_cache`")
  }
}
