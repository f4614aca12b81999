/*
 * Holds a selection with its occurrence results, which default to null, and a failure flag, which
 * defaults to false.
 */
package com.bravilia.aa.nativeapp

data class ArchiveOccurrenceState(
    val selection: ArchiveOccurrenceSelection,
    val results: ArchiveReportOccurrences? = null,
    val failed: Boolean = false,
)
