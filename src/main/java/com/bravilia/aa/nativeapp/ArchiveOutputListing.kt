/*
 * Fetches the page listing and the store list at the same time, then merges them, with empty
 * defaults for any part that comes back null.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun ArchiveRepository.loadListing(
    session: Session,
    organization: String,
    filters: ArchiveFilters,
): ArchiveListing =
    coroutineScope {
        val stores = async {
            archiveStoresListing(
                session,
                organization,
            )
        }
        val page = async {
            archivePageListing(
                session,
                filters,
                organization,
            )
        }
        // Both awaits sit inside coroutineScope, so an exception from either async cancels the
        // other and propagates out of loadListing.
        val listing = page.await()
        val storeList = stores.await()
        // Record archive access as soon as either part could be loaded.
        if (listing != null || storeList != null) {
            access.save(ArchiveAccess(scope(session), true))
        }
        (listing ?: ArchiveListing())
            .copy(storeList ?: emptyList())
    }
