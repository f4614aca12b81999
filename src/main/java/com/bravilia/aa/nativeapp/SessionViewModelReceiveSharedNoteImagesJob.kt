/*
 * Collects images from the shared URIs off the main thread and hands them to incomingNoteImages
 * only if no newer share has started since. Anything not handed over is released in the finally
 * block, including on failure or cancellation.
 */
package com.bravilia.aa.nativeapp

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun SessionViewModel.receiveSharedNoteImagesJob(
    generation: Long,
    owner: Session,
    uris: List<Uri>,
) {
    val collected = mutableListOf<NoteImage>()
    // Set once the collected images are handed to incomingNoteImages; otherwise they are released.
    var retainAfterClear = false
    try {
        withContext(Dispatchers.IO) {
            collectNoteImages(uris, collected, app.noteImageStore)
        }
        // A stale generation or an empty result skips the handover, so the finally block releases
        // the collected images.
        if (generation == shareGeneration && collected.isNotEmpty()) {
            val previous = incomingNoteImages.value
            incomingNoteImages.value = SessionViewModel.SharedNoteImages(
                generation = generation,
                owner = owner,
                images = collected,
            )
            // This is set before the store call so that a failure there cannot release images that
            // incomingNoteImages now holds.
            retainAfterClear = true
            // NonCancellable lets the store calls finish even while this job is being cancelled.
            withContext(NonCancellable + Dispatchers.IO) {
                app.noteImageStore.publishSharedImages(previous)
            }
        }
    } finally {
        if (!retainAfterClear) {
            withContext(NonCancellable + Dispatchers.IO) {
                app.noteImageStore.releaseSharedImages(collected)
            }
        }
    }
}
