/*
 * Drains avatar refresh signals one at a time, asking the chat to refresh presence and pausing 150
 * ms after each.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay

internal class AvatarRefreshLoop(
    private val avatarRefreshes: Channel<Unit>,
    private val chat: AccountChat,
) {
    suspend fun run() {
        for (tick in avatarRefreshes) {
            chat.refreshPresence()
            delay(150)
        }
    }
}
