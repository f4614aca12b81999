/*
 * Groups a no-sales archive position with an optional check card and photo entry.
 */
package com.bravilia.aa.nativeapp

data class CatalogReportCheck(
    val position: NoSalesArchivePosition,
    val card: ArchiveCheckCard?,
    val photo: CatalogReportEntry?,
)
