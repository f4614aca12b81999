/*
 * Wraps the store fetch in listPart, which gives loadListing a nullable store list.
 */
package com.bravilia.aa.nativeapp

internal suspend fun ArchiveRepository.archiveStoresListing(
    session: Session,
    organization: String,
): List<ArchiveStore>? =
    listPart {
        fetchArchiveStores(
            session,
            organization,
        )
    }
