/*
 * Wraps the archive page fetch in listPart, which gives loadListing a nullable listing.
 */
package com.bravilia.aa.nativeapp

internal suspend fun ArchiveRepository.archivePageListing(
    session: Session,
    filters: ArchiveFilters,
    organization: String,
): ArchiveListing? =
    listPart {
        fetchArchivePage(
            session,
            filters,
            organization,
        )
    }
