/*
 * Applies a change to one message through the chat, then updates the screen only if the session's
 * messenger still shows that conversation. A confirmed change is patched into the visible
 * messages, and any other outcome becomes a notice string. The messenger is then refreshed.
 */
package com.bravilia.aa.nativeapp

internal suspend fun changeChatMessage(chat: AccountChat, conversation: ChatConversation, original: ChatMessage, content: String?, model: SessionViewModel, session: Session) {
    val result = chat.mutateMessage(conversation.id, original, content)
    val changedId = conversation.id
    model.messengerFor(session)?.takeIf { it.conversation?.id == changedId }?.let { current ->
        val changed = (result as? ChatMutationResult.Confirmed)?.message
        val notice = when (result) {
            is ChatMutationResult.Confirmed -> null
            ChatMutationResult.Conflict -> R.string.messenger_message_changed
            ChatMutationResult.Rejected -> R.string.messenger_mutation_rejected
            ChatMutationResult.Unavailable -> R.string.messenger_mutation_unavailable
        }
        // The confirmed message replaces its own entry and refreshes the quote on replies to it.
        // If it was the reply target and is now removed, the reply target is cleared.
        model.mutableScreen.value = current.copy(messages = changed?.let { confirmed -> current.messages.map { message -> when {
            message.id == confirmed.id -> confirmed
            message.replyId == confirmed.id -> message.copy(quote = confirmed.previewText)
            else -> message
        } } } ?: current.messages, replyTo = if (changed != null && current.replyTo?.id == changed.id) changed.takeUnless { it.removed } else current.replyTo, mutatingMessage = false, sendError = notice)
    }
    // This reads the screen again after the update, so the refresh runs only while this
    // conversation is still open.
    val refreshId = model.messengerFor(session)?.conversation?.id
    if (refreshId == conversation.id) model.refreshMessenger()
}
