/*
 * Starts a recording on the IO dispatcher and hands it to the note target only if the generation
 * is unchanged and update returns true. The recording is kept in a shared ref, so the finally
 * block ends it whenever it was not handed over. This covers a stale generation, a refused update,
 * a failure and cancellation.
 */
package com.bravilia.aa.nativeapp

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

private suspend fun SessionViewModel.startNoteVoiceCapture(
    generation: Long,
    target: SessionViewModel.NoteVoiceTarget,
) {
    val recording = Ref.ObjectRef<ChatVoiceRecording?>()
    try {
        withContext(Dispatchers.IO) {
            recording.element = chatVoice.startRecording(
                scope = target.voice.scope,
                conversationId = target.voice.conversationId,
            )
        }
        // A newer generation makes this start stale, so returning here leaves the ref set and the
        // finally block ends the recording.
        if (generation != noteVoiceGeneration) return
        val started = checkNotNull(recording.element)
        if (
            target.update(
                target.voice,
                false,
                started.startedAt,
                null,
            )
        ) {
            // The target took the recording over, so it must not be ended below.
            noteVoiceCapture = started
            recording.element = null
        }
    } catch (failure: Exception) {
        // This check must come before the RuntimeException filter, because
        // java.util.concurrent.CancellationException is an IllegalStateException and would
        // otherwise be reported as a voice error.
        if (failure is CancellationException) throw failure
        if (
            failure !is IOException &&
            failure !is RuntimeException
        ) throw failure
        if (generation == noteVoiceGeneration) {
            target.update(target.voice, false, null, R.string.messenger_voice_error)
        }
    } finally {
        recording.element?.let { captured ->
            withContext(NonCancellable + Dispatchers.IO) {
                captured.end(false)
            }
        }
    }
}
