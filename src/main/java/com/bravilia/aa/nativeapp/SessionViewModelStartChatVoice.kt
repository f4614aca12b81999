/*
 * Starts a chat voice recording on the IO dispatcher and hands it to the screen only if the
 * request is still current and the same conversation is open. An IOException or RuntimeException
 * shows a voice error instead. Any recording not handed over is ended in the finally block.
 */
package com.bravilia.aa.nativeapp

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun SessionViewModel.startChatVoice(generation: Long, session: Session, conversation: ChatConversation) {
    var pending: ChatVoiceRecording? = null
    // Ends a recording that was started but never handed over to the screen.
    suspend fun cleanUp() {
        pending?.let {
            // NonCancellable lets the end call finish even when the surrounding coroutine is being
            // cancelled.
            withContext(NonCancellable + Dispatchers.IO) { it.end(false) }
        }
    }
    try {
        withContext(Dispatchers.IO) { pending = recordChatVoice(session) }
        // If voiceGeneration changed while starting, the result is stale; returning leaves pending
        // set, so finally ends it.
        if (generation != voiceGeneration) return
        val current = messengerFor(session)?.takeIf {
            it.conversation?.id == conversation.id
        } ?: return
        val recording = checkNotNull(pending)
        voiceRecording = recording
        // Cleared before returning so cleanUp does not end the recording now held by
        // voiceRecording.
        pending = null
        mutableScreen.value = current.copy(
            voiceRecordingSince = recording.startedAt,
            voiceBusy = false
        )
    } catch (error: CancellationException) {
        // Rethrown so cancellation propagates; finally still ends any pending recording.
        throw error
    } catch (error: IOException) {
        // Errors from a stale request leave the screen untouched.
        if (generation == voiceGeneration) {
            val current = messengerFor(session)?.takeIf {
                it.conversation?.id == conversation.id
            } ?: return
            mutableScreen.value = current.copy(voiceBusy = false, sendError = R.string.messenger_voice_error)
        }
    } catch (error: RuntimeException) {
        if (generation == voiceGeneration) {
            val current = messengerFor(session)?.takeIf {
                it.conversation?.id == conversation.id
            } ?: return
            mutableScreen.value = current.copy(voiceBusy = false, sendError = R.string.messenger_voice_error)
        }
    } finally {
        cleanUp()
    }
}
