/*
 * Queues the photo ids, then marks them stored so cleanup keeps them; a throw leaves the flag
 * false.
 */
package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.Ref

internal suspend fun SessionViewModel.queueStorefrontPhotos(
    session: Session,
    store: StorefrontStore,
    attachment: StorefrontAttachmentView,
    oldPhotos: List<String>,
    ids: List<String>,
    stored: Ref.BooleanRef,
) {
    storefronts.queuePhotos(session, store.code, attachment.entry, oldPhotos, ids)
    stored.element = true
}
