/*
 * Room table row that maps each scope string to one allowed flag.
 */
package com.bravilia.aa.nativeapp

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "archive_access")
data class ArchiveAccess(
  @PrimaryKey val scope: String,
  val allowed: Boolean
)
