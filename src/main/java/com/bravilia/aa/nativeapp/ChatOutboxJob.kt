/*
 * Runs the chat text outbox in a child scope, so run returns only after all of that scope's
 * children finish.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.coroutineScope

internal class ChatOutboxJob(
    private val model: SessionViewModel,
    private val chat: AccountChat,
) {
    suspend fun run() {
        coroutineScope { runChatTextOutbox(chat, model) }
    }
}
