/*
 * Builds the attachment view for one storefront entry by reading the entry's report and its
 * pending photos. It then writes the view into the screen, but only if the screen has not changed
 * since the load started.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException

internal suspend fun SessionViewModel.loadStorefrontAttachment(
    active: SessionScreen.Storefronts,
    store: StorefrontStore,
    entry: StorefrontEntry,
    opened: StorefrontAttachmentView,
    startingScreen: SessionScreen.Storefronts,
) {
    val result = try {
        val session = active.analytics.home.session
        val read = storefronts.report(session, store.code, entry.id, active.offline)
        val value = read.value
        // Without a loaded page the saved photos stay unknown (null).
        val saved = if (value != null) value.report?.photos.orEmpty() else null
        val pending = storefronts.pendingPhotos(session, store.code, entry.id)
        // Queued counts pending photos whose uploadedPath is not among the saved photos. If saved
        // is null, every pending photo counts: 3 pending with 1 already saved gives 2.
        opened.copy(
            serverPhotos = saved,
            queued = pending.count { item ->
                (saved ?: emptyList()).contains(item.uploadedPath).not()
            },
            loading = false,
            message = storefrontMessage(read),
        )
    } catch (_: SQLiteException) {
        // On a storage failure the photos stay as they were in opened; only loading and the
        // message change.
        opened.copy(loading = false, message = R.string.storage_error)
    }
    // If another screen replaced the starting one during the load, the result is dropped rather
    // than overwriting it.
    if (mutableScreen.value != startingScreen) return
    mutableScreen.value = active.copy(attachment = result)
}
