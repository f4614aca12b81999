package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException

/**
 * Builds the storefront surface described by [view] on top of [pending] and
 * applies it only while the screen this load owns is still the one shown.
 *
 * A cached store listing is shown first when neither [force] nor [offline] is
 * set. That cached copy then becomes the screen this load owns, and the fresh
 * listing is applied over it.
 */
internal suspend fun SessionViewModel.loadStorefronts(
    pending: SessionScreen.Storefronts,
    view: SessionScreen.Storefronts,
    session: Session,
    offline: Boolean,
    force: Boolean,
) {
    // The screen this load owns: pending, or the cached copy that replaced it.
    var current = pending
    val built = try {
        val store = view.store
        val selected = view.selected
        if (store == null) {
            loadStorefrontDirectory(pending, session, offline, force)
        } else if (selected == null) {
            var read = storefronts.list(session, store.code, offline, force)
            if (read.fromCache && !force && !offline) {
                // If another load already replaced the pending screen, stop before showing the
                // cached copy.
                if (mutableScreen.value !== current) {
                    return
                }
                // The cached copy becomes the screen this load owns, so the later identity check
                // compares against it.
                current = pending.copy(
                    entries = read.value ?: emptyList(),
                    browsedAway = false,
                    offline = false,
                )
                mutableScreen.value = current
                // Rereads with offline cleared and force set, so the fresh listing replaces the
                // cached one.
                read = storefronts.list(session, store.code, false, true)
            }
            current.copy(
                entries = read.value ?: emptyList(),
                recoveredFromFlutter = read.recoveredFromFlutter,
                offline = read.offline,
                message = storefrontMessage(read),
            )
        } else if (view.history == null) {
            val read = storefronts.report(session, store.code, selected.id, offline, view.editor == null)
            val report = read.value?.report
            pending.copy(
                report = report,
                editor = view.editor?.copy(items = report?.items ?: emptyList()),
                offline = read.offline,
                message = storefrontMessage(read),
            )
        } else {
            val read = storefronts.history(session, store.code, selected.id, offline)
            val photos = if (view.history.kind != StorefrontHistoryKind.Photos || read.denied) {
                emptyList()
            } else {
                storefronts.pendingPhotos(session, store.code, selected.id)
            }
            val history = view.history.copy(
                reports = read.value ?: emptyList(),
                queuedPhotos = photos,
            )
            val readOffline = read.offline
            val message = storefrontMessage(read)
            pending.copy(
                history = history,
                offline = readOffline,
                message = if (photos.isEmpty()) message else null,
            )
        }
    } catch (_: SQLiteException) {
        // Builds on current, so a storage error lands on the cached copy when one was shown.
        current.copy(message = R.string.storage_error)
    }
    if (mutableScreen.value !== current) {
        // Another load or navigation replaced the screen; this result is dropped.
        return
    }
    val next = built.copy(browsedAway = false, loading = false)
    mutableScreen.value = next
    // The lock is released only when an editor is open, a message was set, and the read was
    // online.
    if (next.editor != null && next.message != null && !next.offline) releaseStorefrontLock()
    // && binds tighter than ||, so sync resumes on force or on a plain store listing, online and
    // without a message.
    if ((force || view.store != null && view.selected == null) && !next.offline &&
        next.message == null
    ) {
        resumeStorefrontSync()
    }
}
