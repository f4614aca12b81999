/*
 * Renames the selected community channel to the trimmed name and wraps the returned community with
 * the panel as a change. Returns null if the community, channel id, admin check or rename fails.
 */
package com.bravilia.aa.nativeapp

internal suspend fun renameMessengerCommunityChannel(
    chat: AccountChat,
    community: ChatCommunity?,
    panel: MessengerCommunityPanel,
    name: String,
): SessionViewModel.CommunityChange? {
    val selected = community ?: return null
    val channelId = panel.channelId ?: return null
    // Only a channel admin, checked by the session profile id, may rename.
    if (!panel.channelAdmin(chat.session.profile.id)) return null

    val next = name.trim()
    val freshCommunity = chat.renameCommunityChannel(selected, channelId, next) ?: return null
    return SessionViewModel.CommunityChange(freshCommunity, panel)
}
