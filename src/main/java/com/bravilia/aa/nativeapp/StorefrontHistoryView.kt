/*
 * Holds storefront history screen state and, on construction, merges report photos with previews
 * of queued photos into one list ordered newest capture first.
 */
package com.bravilia.aa.nativeapp

data class StorefrontHistoryView(
    val kind: StorefrontHistoryKind,
    val reports: List<StorefrontReport> = emptyList(),
    val selected: StorefrontReport? = null,
    val photo: StorefrontPhoto? = null,
    val queuedPhotos: List<StorefrontPendingPhoto> = emptyList(),
    val fromMap: Boolean = false,
) {
    /**
     * Only reports with at least one item count as versions.
     */
    val versions = reports.filter { it.items.isNotEmpty() }
    val photos: List<StorefrontPhoto>

    init {
        // Indices whose photo lookup returns null are dropped; the later capture-time sort decides
        // final order.
        val online = reports
            .sortedByDescending { it.createdAt }
            .flatMap { report -> report.photos.indices.mapNotNull(report::photo) }
        val paths = online.mapTo(linkedSetOf()) { it.path }
        // Queued photos already uploaded appear among the online ones, so they are skipped.
        photos = (queuedPhotos
            .filterNot { it.uploadedPath in paths }
            .map { it.preview() } + online)
            .sortedByDescending { it.capturedAt }
    }
}
