/*
 * Loads the archive listing for an Archive screen state, then publishes a copy with loading
 * cleared, or, on an auth or storage failure, an error message with an empty listing.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException

internal suspend fun SessionViewModel.loadArchive(loading: SessionScreen.Archive) {
    val result = try {
        val listing = archive.listing(loading.home.session, loading.filters)
        loading.copy(loading = false, listing = listing)
    } catch (e: AuthException) {
        // Only access denial also clears canArchive on the home state.
        loading.copy(
            home = loading.home.copy(
                canArchive = false,
            ),
            loading = false,
            error = R.string.access_denied,
            listing = ArchiveListing(),
        )
    } catch (e: SQLiteException) {
        loading.copy(
            loading = false,
            error = R.string.storage_error,
            listing = ArchiveListing(),
        )
    }
    // Only publish the result if the screen hasn't moved on while loading.
    if (mutableScreen.value === loading) {
        mutableScreen.value = result
    }
}
