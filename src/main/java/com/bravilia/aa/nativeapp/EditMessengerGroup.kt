/*
 * Edits a group conversation's name and description after trimming both.
 */
package com.bravilia.aa.nativeapp

private suspend fun editMessengerGroup(
    chat: AccountChat,
    conversation: ChatConversation,
    name: String,
    description: String,
) = chat.editGroup(conversation, name.trim(), description.trim())
