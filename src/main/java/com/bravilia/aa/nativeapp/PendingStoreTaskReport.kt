/*
 * Pairs a StoreTaskReportDraft with a StoreTaskReport as one value.
 */
package com.bravilia.aa.nativeapp

data class PendingStoreTaskReport(
    val draft: StoreTaskReportDraft,
    val report: StoreTaskReport,
)
