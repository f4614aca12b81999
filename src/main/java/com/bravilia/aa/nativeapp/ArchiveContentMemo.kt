package com.bravilia.aa.nativeapp

/**
 * Keeps a storedAt value alongside the details it was recorded with.
 */
private data class ArchiveContentMemo(
  val storedAt: Long,
  val details: ArchivedReportDetails
)
