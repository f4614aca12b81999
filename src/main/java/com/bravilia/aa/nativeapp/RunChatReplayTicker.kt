package com.bravilia.aa.nativeapp

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay

// Periodically wakes the replay loop while the peer socket is connected.
internal suspend fun runChatReplayTicker(chat: AccountChat, replay: Channel<Unit>) {
    while (true) {
        // Ticks every 15 seconds until the coroutine is cancelled.
        delay(15000)
        if (chat.peer.value != null) replay.trySend(Unit)
    }
}
