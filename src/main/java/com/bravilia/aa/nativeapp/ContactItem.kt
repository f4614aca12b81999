/*
 * Draws one contact row of a lazy list from its index. It passes the row the contact's presence
 * entry, an avatar whose fallback is the contact's own avatar, and a remembered callback that
 * opens the contact.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ContactItem(
    private val items: List<ChatContact>,
    private val screen: SessionScreen.Messenger,
    private val model: SessionViewModel,
    private val palette: TaskPalette,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val contact = items[index]
        // Presence is null when the screen has no entry for this contact id.
        MessengerContactRow(
            contact = contact,
            presence = screen.presence[contact.id],
            avatar = rememberChatAvatar(
                home = screen.home,
                participant = contact.id,
                reference = screen.chatAvatarReference(
                    participant = contact.id,
                    fallback = contact.avatar,
                ),
                model = model,
            ),
            palette = palette,
            enabled = !screen.loading && !screen.home.offline,
            open = remember(model, contact) { OpenChatContactAction(model, contact) },
        )
    }
}
