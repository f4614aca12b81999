/*
 * Renames a community with a trimmed name and description, and switches the panel to its info
 * page. A null community or a null rename result gives null.
 */
package com.bravilia.aa.nativeapp

internal suspend fun editMessengerCommunity(
    chat: AccountChat,
    community: ChatCommunity?,
    panel: MessengerCommunityPanel,
    name: String,
    description: String,
): SessionViewModel.CommunityChange? = community?.let { current ->
    chat.renameCommunity(current, name.trim(), description.trim())?.let { updated ->
        SessionViewModel.CommunityChange(
            community = updated,
            panel = panel.copy(page = CommunityPage.Info),
        )
    }
}
