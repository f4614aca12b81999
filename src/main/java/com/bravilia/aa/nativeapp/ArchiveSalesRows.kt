/*
 * Holds sales days, a two-level string-keyed map of numbers per store, and extra store names.
 */
package com.bravilia.aa.nativeapp

data class ArchiveSalesRows(
    val days: List<ReportSaleDay>,
    val byStore: Map<String, Map<String, Double>>,
    val additionalStores: List<String>
)
