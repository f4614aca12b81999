/*
 * Finishes opening a direct chat with a contact, but only while the Contacts tab is still loading
 * and no conversation is open. It clears loading, merges the chat into the list and then opens it.
 */
package com.bravilia.aa.nativeapp

internal suspend fun openChatContact(
    model: SessionViewModel,
    chat: AccountChat,
    contact: ChatContact,
    current: SessionScreen.Messenger,
) {
    val direct = chat.directChat(contact)
    val latest = model.messengerFor(current.home.session)
    if (
        latest == null ||
        latest.tab != MessengerTab.Contacts ||
        latest.conversation != null ||
        !latest.loading
    ) return
    val base = latest.copy(loading = false)
    if (direct == null) {
        model.mutableScreen.value = base
        return
    }
    val known = base.conversations.find { it.id == direct.id }
    // An existing entry keeps its unread count and supplies lastMessage when the direct chat has
    // none.
    val visible = known
        ?.let { direct.copy(unread = it.unread, lastMessage = direct.lastMessage ?: it.lastMessage) }
        ?: direct
    val conversations = if (known == null) {
        // A new chat goes to the front of the list, and a known one is replaced where it stands.
        listOf(visible) + base.conversations
    } else {
        base.conversations.map { if (it.id == visible.id) visible else it }
    }
    model.mutableScreen.value = base.copy(conversations = conversations)
    model.openChatConversation(visible)
}
