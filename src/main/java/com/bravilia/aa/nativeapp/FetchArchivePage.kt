/*
 * Requests the filtered archive list from the api, then builds an ArchiveListing from that payload
 * using the organization and filters.
 */
package com.bravilia.aa.nativeapp

internal suspend fun ArchiveRepository.fetchArchivePage(
    session: Session,
    filters: ArchiveFilters,
    organization: String,
): ArchiveListing {
    val payload = api.archiveList(
        session,
        filters,
    )

    return archivePage(
        payload,
        organization = organization,
        filters = filters,
    )
}
