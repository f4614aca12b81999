package com.bravilia.aa.nativeapp

private suspend fun AccountChat.deleteMessengerCommunityChannel(
    community: ChatCommunity?,
    panel: MessengerCommunityPanel
): SessionViewModel.CommunityChange? {
    // Returns null, changing nothing, when there is no community, no selected channel, or the
    // removal fails.
    val current = community ?: return null
    val channelId = panel.channelId ?: return null
    val updated = removeCommunityChannel(
        community = current,
        channelId = channelId
    ) ?: return null
    // Back to the info page, with the removed channel's state cleared
    return SessionViewModel.CommunityChange(
        community = updated,
        messengerPanel = panel.copy(
            page = CommunityPage.Info,
            channelId = null,
            channelName = null,
            channelAbout = null
        )
    )
}
