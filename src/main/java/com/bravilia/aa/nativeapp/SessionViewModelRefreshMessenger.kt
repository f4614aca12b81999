/*
 * Applies the result of reloading a messenger screen: either a conversation's message history, a
 * page of older messages, or the list for the current tab when no conversation is open. All
 * network loads run first, while suspended. The result is written only if the screen still shows
 * the same home, tab, conversation and community. After a fresh history load while online, the
 * newest incoming message is marked read, and that conversation's unread count is then cleared.
 */
package com.bravilia.aa.nativeapp

internal suspend fun SessionViewModel.applyMessengerRefresh(
    older: Boolean,
    conversation: ChatConversation?,
    current: SessionScreen.Messenger,
    chat: AccountChat,
    cursor: ChatMessage?,
) {
    // Pending chat state is reloaded only on a fresh load of an open conversation, not when paging
    // back.
    if (!older && conversation != null) {
        val localConversation = conversation
        loadPendingChat(current.home.session, localConversation.id)
    }
    // When paging back, hasOlder is true only when exactly 50 messages came back. For example, 50
    // gives true and 37 gives false.
    val history = when {
        conversation == null -> null
        !older -> {
            val latest = current.messages.firstOrNull()
            chat.refreshedHistory(conversation.id, latest)
        }
        else -> chat.messages(conversation.id, cursor)
            ?.let { ChatHistory(it, it.size == 50) }
    }
    // Only the tab lists are refreshed when no conversation is open; null means the load failed.
    val refreshed = when (conversation) {
        null -> when (current.tab) {
            MessengerTab.Chats -> chat.conversations()?.let {
                current.copy(conversations = it)
            }
            MessengerTab.Contacts -> chat.contacts()?.let {
                current.copy(contacts = it)
            }
            // The selected community is looked up again by id, so it becomes null if it is no
            // longer in the list.
            MessengerTab.Communities -> chat.communities()?.let { communities ->
                current.copy(
                    communities = communities,
                    community = communities.firstOrNull { it.id == current.community?.id },
                )
            }
        }
        else -> null
    }
    // The loads above suspend, so the screen may have changed meanwhile; stale results are
    // dropped.
    val latest = mutableScreen.value as? SessionScreen.Messenger ?: return
    // The home is compared by reference, so a replaced home object also discards this result.
    if (
        latest.home !== current.home ||
        latest.tab != current.tab ||
        latest.conversation?.id != conversation?.id ||
        latest.community?.id != current.community?.id
    ) return
    mutableScreen.value = when {
        // Presence and avatars come from the latest screen so the refresh does not overwrite them.
        // A failed load keeps the latest screen and sets refreshError.
        conversation == null -> (refreshed ?: latest).copy(
            refreshing = false,
            refreshError = refreshed == null,
            presence = latest.presence,
            avatars = latest.avatars,
        )
        // The existing messages are kept; olderMessagesError is set only when the failed load was
        // for older messages.
        history == null -> latest.copy(
            olderMessagesError = older,
            refreshing = false,
            refreshError = true,
        )
        else -> {
            // The ids come from the snapshot taken before loading, so any message in latest but
            // not in this set arrived during the load.
            val loadedIds = current.messages.map(ChatMessage::id).toHashSet()
            val messages = if (older) {
                (history.messages + latest.messages).distinctBy(ChatMessage::id)
            } else {
                // Keep messages that arrived on screen while the history was loading.
                val appended = latest.messages.filter { message ->
                    message.id !in loadedIds
                }
                (history.messages + appended).distinctBy(ChatMessage::id)
            }
            // When paging back, if every fetched message was already shown, the size does not grow
            // and paging stops.
            latest.copy(
                messages = messages,
                hasOlderMessages = history.hasOlder &&
                    (!older || messages.size > latest.messages.size),
                refreshing = false,
                refreshError = false,
            )
        }
    }
    // The last message that is not removed and not sent by the user's own profile is the one
    // marked read.
    if (!older && !current.home.offline && conversation != null) {
        history?.messages
            ?.lastOrNull {
                !it.removed && it.senderId != current.home.session.profile.id
            }
            ?.let { latestUnread ->
                if (chat.markRead(conversation.id, latestUnread.id)) {
                    // markRead suspends, so the screen is checked again before the unread count is
                    // zeroed.
                    val unreadLatest = mutableScreen.value as? SessionScreen.Messenger
                    if (
                        unreadLatest != null &&
                        unreadLatest.home === current.home &&
                        unreadLatest.conversation?.id == conversation.id
                    ) {
                        mutableScreen.value = unreadLatest.copy(
                            conversations = unreadLatest.conversations.map {
                                if (it.id == conversation.id) it.copy(unread = 0) else it
                            },
                        )
                    }
                }
            }
    }
}
