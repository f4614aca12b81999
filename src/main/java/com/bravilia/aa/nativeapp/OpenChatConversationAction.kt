/*
 * Wraps opening one conversation as a no-argument callback on the model.
 */
package com.bravilia.aa.nativeapp

internal class OpenChatConversationAction(
    private val model: SessionViewModel,
    private val chat: ChatConversation,
) : () -> Unit {
    override fun invoke() = model.openChatConversation(chat)
}
