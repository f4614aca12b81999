package com.bravilia.aa.nativeapp

private suspend fun inviteMessengerCommunityMembers(
    chat: AccountChat,
    community: ChatCommunity?,
    panel: MessengerCommunityPanel,
    inChannel: Boolean,
    selected: Set<String>
): SessionViewModel.CommunityChange? {
    if (community == null) return null
    // In a channel, only channel admins may invite; others get null without any request.
    if (inChannel && !panel.channelAdmin(chat.session.profile.id)) return null
    val receipt = chat.inviteCommunityMembers(
        community = community,
        channelId = panel.channelId,
        userIds = selected
    ) ?: return null
    val nextPanel = if (inChannel) {
        panel.copy(channelMembers = receipt.members, inviteSelection = null)
    } else {
        panel.copy(page = CommunityPage.Info, members = receipt.members, inviteSelection = null)
    }
    // Keeps the old community when the receipt carries none.
    return SessionViewModel.CommunityChange(receipt.community ?: community, nextPanel)
}
