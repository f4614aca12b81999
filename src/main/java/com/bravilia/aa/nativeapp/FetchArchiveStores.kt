/*
 * Fetches the session's archive stores from the api and converts the response to ArchiveStore
 * values using the organization.
 */
package com.bravilia.aa.nativeapp

internal suspend fun ArchiveRepository.fetchArchiveStores(
    session: Session,
    organization: String,
): List<ArchiveStore> =
    archiveStores(
            api.archiveStores(session),
            organization = organization,
        )
