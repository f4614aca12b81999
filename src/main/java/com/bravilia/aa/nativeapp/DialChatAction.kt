/*
 * Wraps dialing one chat as a no-argument callback on the model.
 */
package com.bravilia.aa.nativeapp

internal class DialChatAction(
    private val model: SessionViewModel,
    private val chat: ChatConversation,
) : () -> Unit {
    override fun invoke() = model.dialMessenger(chat)
}
