package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Lists the chats, contacts or communities of the current tab, filtered by the search query,
// or the empty state when there is nothing to show and nothing is loading or failed.
@Composable
private fun MessengerDirectory(
    screen: SessionScreen.Messenger,
    palette: TaskPalette,
    model: SessionViewModel,
    query: String,
    scaleIcons: Boolean,
) {
    val q = query.lowercase()
    val conversations = screen.conversations.filter {
        // Channels never appear under Chats. An empty query matches every other conversation, and
        // one without a last message can match only by name.
        it.type != "channel" && (it.inboxName.lowercase().contains(q) || it.lastMessage?.inboxContent?.lowercase()?.contains(q) == true)
    }
    // Online contacts first, then by name.
    val contacts = screen.contacts
        .filter { it.inboxName.lowercase().contains(q) }
        .sortedWith(compareByDescending<ChatContact> { (screen.presence[it.id]?.online ?: it.online) }.thenBy { it.inboxName.lowercase() })
    // Communities are not filtered by the search query.
    val communities = screen.communities

    val chats = screen.tab == MessengerTab.Chats
    val people = screen.tab == MessengerTab.Contacts
    // While loading or after a failure, an empty list is drawn instead of the empty state.
    if ((if (chats) conversations.isEmpty() else if (people) contacts.isEmpty() else communities.isEmpty()) && !screen.loading && !screen.failed) {
        MessengerDirectoryEmpty(screen.tab, palette, scaleIcons)
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = if (chats) {
            PaddingValues(bottom = 16.dp)
        } else {
            PaddingValues(4.dp, 4.dp, 4.dp, if (people) 16.dp else 76.dp)
        },
        verticalArrangement = Arrangement.spacedBy(if (chats) 0.dp else 10.dp),
    ) {
        if (chats) {
            // Keys are item ids, and LazyColumn rejects duplicate keys, so ids must be unique
            // within each list.
            items(conversations, key = { it.id }) { conversation ->
                MessengerConversationRow(conversation, screen, model, palette)
            }
        } else if (people) {
            items(contacts, key = { it.id }) { contact ->
                MessengerContactRow(contact, screen, model, palette)
            }
        } else {
            items(communities, key = { it.id }) { community ->
                MessengerCommunityRow(community, palette, screen, model)
            }
        }
    }
}
