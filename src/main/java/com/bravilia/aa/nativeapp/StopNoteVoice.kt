/*
 * Stops a note voice capture on the IO dispatcher without allowing cancellation, then applies its
 * draft to the target only if noteVoiceGeneration still matches. The finally block deletes
 * whichever draft file goes unused, even when the coroutine is cancelled.
 */
package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun SessionViewModel.stopNoteVoice(
    generation: Long,
    clearPrevious: Boolean,
    target: SessionViewModel.NoteVoiceTarget,
    keep: Boolean,
    capture: ChatVoiceRecording,
) {
    val finished = Ref.ObjectRef<ChatVoiceDraft?>()
    val updated = Ref.BooleanRef()
    try {
        withContext(NonCancellable + Dispatchers.IO) {
            finishNoteVoiceCapture(finished, capture, keep)
        }
        // A changed generation leaves the target untouched, so the fresh draft is deleted below.
        if (generation == noteVoiceGeneration) {
            val draft = if (clearPrevious) null else finished.element ?: target.voice
            // Asking to keep the recording but getting no draft yields an error notice.
            val notice = if (keep && finished.element == null) R.string.messenger_voice_error else null
            updated.element = target.update(
                draft,
                false,
                null,
                notice,
            )
        }
    } finally {
        // Remove the file of the recording that was replaced or not accepted.
        val voice = if (updated.element && (finished.element != null || clearPrevious)) {
            target.voice
        } else if (updated.element) {
            null
        } else {
            // The target was not updated, so the new draft's file is removed.
            finished.element
        }
        voice?.let {
            withContext(NonCancellable + Dispatchers.IO) {
                deleteNoteVoiceFile(target, it)
            }
        }
    }
}
