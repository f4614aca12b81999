/*
 * Maps a chat conversation to its id string as a reusable function object.
 */
package com.bravilia.aa.nativeapp

private object ChatConversationIdSelector : (ChatConversation) -> String {
    override fun invoke(chat: ChatConversation): String = chat.id
}
