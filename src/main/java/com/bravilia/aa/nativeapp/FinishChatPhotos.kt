/*
 * Deletes the temporary file, if any, and removes the session's photo paths unless persisted was
 * set.
 */
package com.bravilia.aa.nativeapp

import java.io.File
import kotlin.jvm.internal.Ref

private suspend fun SessionViewModel.finishChatPhotos(
    temporary: File?,
    persisted: Ref.BooleanRef,
    session: Session,
    paths: List<String>
) {
    temporary?.delete()
    if (!persisted.element) {
        chatPhotos.remove(session, paths)
    }
}
