/*
 * Pairs archived report details with the Long recorded when they were stored.
 */
package com.bravilia.aa.nativeapp

internal data class ArchiveContentMemo(
  val storedAt: Long,
  val details: ArchivedReportDetails
)
