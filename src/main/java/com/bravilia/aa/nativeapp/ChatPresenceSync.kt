/*
 * Copies each presence map the chat emits into this session's messenger screen, skipping any
 * emission while messengerFor returns null.
 */
package com.bravilia.aa.nativeapp

internal class ChatPresenceSync(
    private val chat: AccountChat,
    private val viewModel: SessionViewModel,
    private val session: Session,
) {
    suspend fun run() {
        chat.presence.collect { map ->
            val messenger = viewModel.messengerFor(session) ?: return@collect
            viewModel.mutableScreen.value = messenger.copy(presence = map)
        }
    }
}
