package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.annotation.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
public class SessionDatabase_AutoMigration_31_32_Impl : Migration(31, 32) {
  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `illiquids_access` ADD COLUMN `canEdit` INTEGER NOT NULL DEFAULT 0")
    connection.execSQL("ALTER TABLE `illiquids_checks` ADD COLUMN `quarantine` INTEGER NOT NULL DEFAULT 0")
    connection.execSQL("ALTER TABLE `illiquids_checks` ADD COLUMN `requestQuantity` INTEGER DEFAULT NULL")
    connection.execSQL("ALTER TABLE `illiquids_checks` ADD COLUMN `revision` TEXT DEFAULT NULL")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `illiquids_drafts` (`scope` TEXT NOT NULL, `store` TEXT NOT NULL, `article` TEXT NOT NULL, `day` TEXT NOT NULL, `revision` TEXT NOT NULL, `name` TEXT NOT NULL, `manager` TEXT NOT NULL, `checkedAt` TEXT NOT NULL, `networkSsr` REAL, `showcase` INTEGER NOT NULL, `priceTag` INTEGER NOT NULL, `availability` INTEGER, `requestQuantity` INTEGER, `quarantine` INTEGER NOT NULL, `excludedUntil` TEXT, `tagType` TEXT, `tagQuantity` INTEGER, `photoId` TEXT, `photoUrl` TEXT, `attempted` INTEGER NOT NULL, PRIMARY KEY(`scope`, `store`, `article`, `day`))")
  }
}
