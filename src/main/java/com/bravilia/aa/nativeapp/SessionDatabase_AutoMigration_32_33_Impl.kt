package com.bravilia.aa.nativeapp

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.annotation.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
public class SessionDatabase_AutoMigration_32_33_Impl : Migration(32, 33) {
  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `illiquids_access` ADD COLUMN `averagedPrice` INTEGER DEFAULT NULL")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `_new_illiquids_candidates` (`scope` TEXT NOT NULL, `store` TEXT NOT NULL, `article` TEXT NOT NULL, `networkSsr` TEXT, `stock` REAL, `price` REAL, `storeSsr` REAL, PRIMARY KEY(`scope`, `store`, `article`))")
    connection.execSQL("INSERT INTO `_new_illiquids_candidates` (`scope`,`store`,`article`,`networkSsr`,`stock`,`price`) SELECT `scope`,`store`,`article`,`networkSsr`,`stock`,`price` FROM `illiquids_candidates`")
    connection.execSQL("DROP TABLE `illiquids_candidates`")
    connection.execSQL("ALTER TABLE `_new_illiquids_candidates` RENAME TO `illiquids_candidates`")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_illiquids_candidates_scope_article` ON `illiquids_candidates` (`scope`, `article`)")
  }
}
