package com.bravilia.aa.nativeapp

/**
 * Name and description are trimmed first. Returns null if creation fails; on success the messenger
 * panel is set to null.
 */
private suspend fun AccountChat.createMessengerCommunity(
    panel: MessengerCommunityPanel,
    name: String,
    description: String,
    memberHexes: Set<String>
): SessionViewModel.CommunityChange? = createCommunity(
    ownerPublicKeyHex = panel.id,
    ownerPrivateKeyHex = panel.newChannelId,
    name = name.trim(),
    about = description.trim(),
    managerHexes = memberHexes
)?.let { community ->
    SessionViewModel.CommunityChange(
        community = community,
        messengerPanel = null
    )
}
