/*
 * Follows the chat's peer socket. When one is ready, it binds messenger calls and signals avatar
 * and community refreshes. When the peer becomes null, it unbinds calls, drops presence, cancels
 * typing sends and clears typing authors.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.collectLatest

internal class ChatSocketSync(
    private val chat: AccountChat,
    private val viewModel: SessionViewModel,
    private val session: Session,
    private val avatarRefreshes: Channel<Unit>,
    private val chatCommunityRefreshes: Channel<Unit>,
) {
    suspend fun run() {
        // collectLatest cancels a handler still running when a newer peer value arrives.
        chat.peer.collectLatest { readySocket ->
            if (readySocket != null) {
                viewModel.messengerCalls.bind(chat)
                // trySend never suspends, and its result is not checked.
                avatarRefreshes.trySend(Unit)
                chatCommunityRefreshes.trySend(Unit)
            } else {
                viewModel.messengerCalls.unbind(chat, true)
                chat.dropPresence()
                viewModel.sendTypingJob?.cancel()
                viewModel.clearTypingAuthors(session)
            }
        }
    }
}
