/*
 * Describes one store's product photo, whose id uses the report name, or the timestamp when there
 * is no report.
 */
package com.bravilia.aa.nativeapp

data class CatalogProductPhoto(
    val store: String,
    val title: String,
    val dateLabel: String,
    val timestamp: Long,
    val source: ArchivePhotoSource,
    val report: ArchivedReport? = null,
) {
    val id: String get() = catalogPhotoId(source, store, report?.name ?: timestamp.toString())
}
