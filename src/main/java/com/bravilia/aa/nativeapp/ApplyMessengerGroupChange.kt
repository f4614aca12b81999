/*
 * Applies a suspending edit to a group conversation, then updates the messenger screen only while
 * that group is still the open conversation. The result is merged into the open conversation, the
 * conversation list and, when it belongs to the shown community, that community's channels. A null
 * result keeps the old data and flags the group panel as failed.
 */
package com.bravilia.aa.nativeapp

internal suspend fun SessionViewModel.applyMessengerGroupChange(
    change: suspend (apiService: AccountChat, ChatConversation) -> ChatConversation?,
    session: Session,
    group: ChatConversation,
) {
    val updated = change(chatFor(session) ?: return, group)
    // Checked after the suspending call, so if another conversation was opened meanwhile, the
    // screen is left unchanged.
    messengerFor(session)?.takeIf { it.conversation?.id == group.id }?.let { messenger ->
        // Keep the locally known last message and unread count on the changed group.
        val merged = updated?.copy(
            lastMessage = messenger.conversation?.lastMessage,
            unread = messenger.conversation?.unread ?: 0,
        )
        mutableScreen.value = messenger.copy(
            conversation = merged ?: messenger.conversation,
            conversations = if (merged == null) messenger.conversations else {
                messenger.conversations.map {
                    if (it.id == merged.id) merged else it
                }
            },
            community = messenger.community?.let { community ->
                if (merged == null || merged.communityId != community.id) community else {
                    community.copy(
                        channels = community.channels.map {
                            if (it.id == merged.id) merged else it
                        },
                    )
                }
            },
            groupPanel = messenger.groupPanel?.copy(
                saving = false,
                failed = merged == null,
            ),
        )
    }
    // Re-fetches messenger data only after a successful change whose group is still on screen.
    if (updated != null && messengerFor(session)?.conversation?.id == group.id) refreshMessenger()
}
