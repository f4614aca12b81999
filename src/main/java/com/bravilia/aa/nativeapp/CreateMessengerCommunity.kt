/*
 * Creates a community from the panel's ids, trimmed texts and selected members, and wraps it in a
 * change with no panel.
 */
package com.bravilia.aa.nativeapp

/**
 * Yields null whenever createCommunity does.
 */
internal suspend fun AccountChat.createMessengerCommunity(
    panel: MessengerCommunityPanel,
    name: String,
    description: String,
    memberHexes: Set<String>
): SessionViewModel.CommunityChange? = createCommunity(
    id = panel.id,
    defaultChannel = panel.newChannelId,
    name = name.trim(),
    description = description.trim(),
    selected = memberHexes
)?.let { community ->
    SessionViewModel.CommunityChange(
        community = community,
        panel = null
    )
}
