/*
 * Removes the panel's channel from the community and returns the update with the panel on the info
 * page.
 */
package com.bravilia.aa.nativeapp

internal suspend fun AccountChat.deleteMessengerCommunityChannel(
    community: ChatCommunity?,
    panel: MessengerCommunityPanel
): SessionViewModel.CommunityChange? {
    // A null community, a missing channel id or a failed removal each return null instead of a
    // change.
    val current = community ?: return null
    val channelId = panel.channelId ?: return null
    val updated = removeCommunityChannel(
        community = current,
        channel = channelId
    ) ?: return null
    // Back to the info page, with the removed channel's state cleared
    return SessionViewModel.CommunityChange(
        community = updated,
        panel = panel.copy(
            page = CommunityPage.Info,
            channelId = null,
        )
    )
}
