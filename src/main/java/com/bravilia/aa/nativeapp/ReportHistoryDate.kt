package com.bravilia.aa.nativeapp

/** One date of the check history with its count. */
data class ReportHistoryDate(val iso: String, val count: Int) {
    /**
     * Recomputed from iso on each read, and not part of equality.
     */
    val label: String get() = archiveDisplayDate(iso)
}
