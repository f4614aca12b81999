/*
 * Removes a member from a community, or from its channel, through the chat and returns the updated
 * community with the matching panel roster replaced; returns null with no community, without
 * channel admin rights, or without a receipt.
 */
package com.bravilia.aa.nativeapp

internal class CommunityMemberRemoval(
    private val inChannel: Boolean,
    private val member: ChatMember,
) {
    suspend operator fun invoke(
        chat: AccountChat,
        community: ChatCommunity?,
        panel: MessengerCommunityPanel,
    ): SessionViewModel.CommunityChange? {
        if (community == null) return null
        if (inChannel && panel.channelAdmin(chat.session.profile.id).not()) return null
        val receipt = chat.removeCommunityMember(
            community,
            panel.channelId,
            member,
        ) ?: return null
        val changedPanel = if (inChannel)
            panel.copy(channelMembers = receipt.members)
        else panel.copy(members = receipt.members)
        return SessionViewModel.CommunityChange(receipt.community ?: community, changedPanel)
    }
}
