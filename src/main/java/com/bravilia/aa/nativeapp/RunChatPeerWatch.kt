/*
 * Wakes the replay channel, without suspending, whenever the peer flow emits a non-null peer.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.channels.Channel

internal suspend fun runChatPeerWatch(chat: AccountChat, replay: Channel<Unit>) {
    chat.peer.collect { peer ->
        if (peer != null) replay.trySend(Unit)
    }
}
