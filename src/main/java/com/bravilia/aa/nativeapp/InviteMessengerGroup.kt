/*
 * Forwards a group invite to chat and returns its updated conversation, or null.
 */
package com.bravilia.aa.nativeapp

private suspend fun inviteMessengerGroup(
    chat: AccountChat,
    conversation: ChatConversation,
    contacts: Set<String>
): ChatConversation? = chat.inviteGroupMembers(conversation, contacts)
