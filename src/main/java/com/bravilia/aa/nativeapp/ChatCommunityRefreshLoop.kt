/*
 * Reloads the chat's community directory once for each channel signal, with no initial load, until
 * the channel closes.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.channels.Channel

internal class ChatCommunityRefreshLoop(
    private val chatCommunityRefreshes: Channel<Unit>,
    private val model: SessionViewModel,
    private val chat: AccountChat,
) {
    suspend fun run() {
        for (refresh in chatCommunityRefreshes) {
            model.refreshCommunityDirectory(chat)
        }
    }
}
