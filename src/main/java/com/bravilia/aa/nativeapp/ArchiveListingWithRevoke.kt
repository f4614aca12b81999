/*
 * Loads the archive listing for the session's organization and revokes the session if loading
 * fails with an AuthException.
 */
package com.bravilia.aa.nativeapp

internal suspend fun ArchiveRepository.listing(
    session: Session,
    filters: ArchiveFilters,
): ArchiveListing {
    val organization = session.profile.organization
    return try {
        loadListing(
            session = session,
            organization = organization,
            filters = filters,
        )
    } catch (error: AuthException) {
        revoke(session)
        // Rethrowing keeps the auth failure visible to callers after revoke has run.
        throw error
    }
}
