/*
 * Immutable record of one catalog report for a store and date.
 */
package com.bravilia.aa.nativeapp

data class CatalogReportEntry(
    val store: String,
    val date: String,
    val fileName: String,
    val manager: String?,
    val showcase: Int,
    val priceTag: Boolean?,
    val available: Boolean?,
    val photo: ArchivePhotoSource?,
    val checkDates: Set<String> = emptySet()
) {
    /**
     * Null unless the converted date passes isIlliquidsDay.
     */
    val isoDate: String? get() = reportIsoDate(date).takeIf(::isIlliquidsDay)
}
