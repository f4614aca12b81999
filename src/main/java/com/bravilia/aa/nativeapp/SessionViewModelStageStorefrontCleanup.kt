/*
 * Deletes staged photo files unless they were queued, then deletes the temporary source and
 * returns that result, or null.
 */
package com.bravilia.aa.nativeapp

import java.io.File
import kotlin.jvm.internal.Ref

internal fun SessionViewModel.cleanUpStorefrontPhotos(
    session: Session,
    ids: List<String?>,
    temporarySource: File?,
    stored: Ref.BooleanRef,
): Boolean? {
    if (!stored.element) {
        ids.forEach { storefrontPhotoFiles.file(session, it!!)?.delete() }
    }
    return temporarySource?.delete()
}
