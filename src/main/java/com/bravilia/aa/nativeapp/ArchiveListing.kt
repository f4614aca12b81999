/*
 * Bundles archive stores, archived reports and a total, defaulting to empty lists and zero.
 */
package com.bravilia.aa.nativeapp

data class ArchiveListing(
    val stores: List<ArchiveStore> = emptyList(),
    val reports: List<ArchivedReport> = emptyList(),
    val total: Int = 0,
)
