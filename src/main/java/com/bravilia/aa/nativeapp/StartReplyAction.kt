/*
 * No-argument callback that calls the top-level startReply with the model, the reply focus request
 * counter and its message.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.MutableIntState

internal class StartReplyAction(
    private val message: ChatMessage,
    private val model: SessionViewModel,
    private val replyFocusRequest: MutableIntState
) : () -> Unit {
    override fun invoke() {
        startReply(model, replyFocusRequest, message)
    }
}
