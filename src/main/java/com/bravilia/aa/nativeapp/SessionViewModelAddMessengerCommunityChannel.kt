/*
 * Adds a trimmed channel name to a chat community, using the panel's pending channel id. It
 * returns the updated community with a panel that holds a fresh id.
 */
package com.bravilia.aa.nativeapp

import java.util.UUID

internal class SessionViewModelAddMessengerCommunityChannel(
    private val name: String,
) {
    suspend operator fun invoke(
        chat: AccountChat,
        community: ChatCommunity?,
        panel: MessengerCommunityPanel,
    ): SessionViewModel.CommunityChange? {
        // A missing community, or a null result from addCommunityChannel, yields null and leaves
        // panel.newChannelId unchanged.
        if (community == null) return null
        val updated = chat.addCommunityChannel(
            community,
            panel.newChannelId,
            name.trim(),
        ) ?: return null
        return SessionViewModel.CommunityChange(
            community = updated,
            panel = panel.copy(newChannelId = UUID.randomUUID().toString()),
        )
    }
}
