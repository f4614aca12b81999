/*
 * Draws one conversation row of a lazy list from its index. It looks up the chat, works out online
 * status and avatar from the messenger screen state, and passes them to MessengerChatRow with
 * remembered open and dial callbacks.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ChatItem(
    private val items: List<ChatConversation>,
    private val screen: SessionScreen.Messenger,
    private val model: SessionViewModel,
    private val palette: TaskPalette,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val chat = items[index]
        // True only when the chat has a direct contact id whose presence entry says online; a
        // missing id or entry gives false.
        val online = chat.directContactId?.let { screen.presence[it]?.online } == true
        val avatar = rememberChatAvatar(
            home = screen.home,
            participant = chat.directContactId,
            reference = screen.chatAvatarReference(
                participant = chat.directContactId,
                fallback = chat.directContactId?.let(chat.participantAvatars::get),
            ),
            model = model,
        )
        // Rows are disabled while the screen loads. Dial is offered only for direct chats while
        // home is not offline, and remember keyed on model and chat keeps each callback object
        // stable across recompositions.
        MessengerChatRow(
            chat = chat,
            preview = inboxPreview(chat),
            palette = palette,
            online = online,
            avatar = avatar,
            enabled = !screen.loading,
            dial = if (chat.type == "direct" && !screen.home.offline) remember(model, chat) { DialChatAction(model, chat) } else null,
            open = remember(model, chat) { OpenChatConversationAction(model, chat) },
        )
    }
}
