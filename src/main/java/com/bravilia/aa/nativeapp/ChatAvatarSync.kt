/*
 * Copies each avatar map the chat emits into this session's messenger screen, skipping any
 * emission while messengerFor returns null.
 */
package com.bravilia.aa.nativeapp

internal class ChatAvatarSync(
    private val chat: AccountChat,
    private val viewModel: SessionViewModel,
    private val session: Session,
) {
    suspend fun run() {
        chat.avatars.collect { map ->
            val messenger = viewModel.messengerFor(session) ?: return@collect
            viewModel.mutableScreen.value = messenger.copy(avatars = map)
        }
    }
}
