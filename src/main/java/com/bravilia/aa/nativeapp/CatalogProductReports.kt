/*
 * Holds one product's report view state: entries start null with loading true, and each instance
 * gets a random id unless one is given, which copy() keeps.
 */
package com.bravilia.aa.nativeapp

import java.util.UUID

data class CatalogProductReports(
    val product: CatalogProduct,
    val store: String?,
    val id: UUID = UUID.randomUUID(),
    val fallbackFrom: String? = null,
    val loading: Boolean = true,
    val entries: List<CatalogReportEntry>? = null,
    val photo: CatalogReportEntry? = null,
    val photoEdit: CulinaryMarkedPhoto? = null,
    val catalogCard: ArchiveHistoryProduct? = null,
    // Sales history keyed by store name
    val salesByStore: Map<String, NoSalesDailySales> = emptyMap(),
    val inspection: ArchiveHistoryCheckSelection<CatalogReportEntry>? = null,
    val inspectionCheck: CatalogReportCheck? = null,
)
