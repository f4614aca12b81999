/*
 * Invites the selected members to a community or to the panel's channel, then returns the
 * community and an updated panel, or null when the invite is refused or fails.
 */
package com.bravilia.aa.nativeapp

internal suspend fun inviteMessengerCommunityMembers(
    chat: AccountChat,
    community: ChatCommunity?,
    panel: MessengerCommunityPanel,
    inChannel: Boolean,
    selected: Set<String>
): SessionViewModel.CommunityChange? {
    if (community == null) return null
    // Channel invites need panel.channelAdmin to accept the session profile id.
    if (inChannel && !panel.channelAdmin(chat.session.profile.id)) return null
    val receipt = chat.inviteCommunityMembers(
        community = community,
        channel = panel.channelId,
        members = selected
    ) ?: return null
    val nextPanel = if (inChannel) {
        panel.copy(channelMembers = receipt.members)
    } else {
        panel.copy(page = CommunityPage.Info, members = receipt.members)
    }
    return SessionViewModel.CommunityChange(receipt.community ?: community, nextPanel)
}
