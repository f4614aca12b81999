/*
 * Sends a typing-on notice for a conversation and records the send time. It first waits out the
 * rest of a 250 ms gap, so an elapsed of 100 ms delays 150 ms. A negative elapsed, or one of 250
 * ms or more, sends at once.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.delay

internal class SendChatTypingAction(
    private val elapsed: Long,
    private val model: SessionViewModel,
    private val session: Session,
    private val conversation: String,
    private val channel: AccountChat,
) {
    suspend fun run() {
        // Space typing notifications at least 250 ms apart.
        if (elapsed in 0L..<250L) {
            delay(250L - elapsed)
        }
        // This is checked after the delay, because the open conversation may have changed while
        // waiting.
        if (model.messengerFor(session)?.conversation?.id == conversation) {
            channel.sendTyping(conversation, true)
            model.lastTypingSent = System.nanoTime()
        }
    }
}
