/*
 * Ends a chat capture, and if the generation and the messenger's conversation still match, it
 * clears voiceBusy and shows the resulting draft.
 */
package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

// A draft that ends up shown in the messenger is kept; any other draft file is deleted.
internal suspend fun SessionViewModel.stopChatVoice(
    generation: Long, session: Session, conversation: ChatConversation, capture: ChatVoiceRecording, keep: Boolean,
) {
    val draft = Ref.ObjectRef<ChatVoiceDraft?>()
    val queued = Ref.BooleanRef()
    try {
        // NonCancellable keeps cancellation from interrupting the stop, so the draft ref is filled
        // before any early return.
        withContext(NonCancellable + Dispatchers.IO) { stopChatVoiceCapture(draft, capture, keep) }
        if (generation != voiceGeneration) return
        val current = messengerFor(session)
        if (current == null || current.conversation?.id != conversation.id) return
        // Only a draft that reaches this line counts as queued; an early return leaves it false so
        // the finally block deletes the file.
        queued.element = draft.element != null
        // An error appears only when keep was asked for but end(keep) returned no draft.
        mutableScreen.value = current.copy(
            voiceBusy = false,
            voiceDraft = draft.element,
            sendError = if (keep && draft.element == null) R.string.messenger_voice_error else null,
        )
    } finally {
        if (!queued.element) draft.element?.let { captured ->
            withContext(NonCancellable + Dispatchers.IO) { deleteChatVoiceFile(this@stopChatVoice, session, captured) }
        }
    }
}
