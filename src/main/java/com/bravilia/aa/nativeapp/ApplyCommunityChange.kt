/*
 * Runs a suspending community edit through the session's chat service and writes the outcome into
 * the messenger screen from activeCommunityPanel. It returns early with no screen change when
 * either lookup gives null.
 */
package com.bravilia.aa.nativeapp

internal suspend fun SessionViewModel.applyCommunityChange(
    change: suspend (apiService: AccountChat, ChatCommunity?, MessengerCommunityPanel) -> SessionViewModel.CommunityChange?,
    session: Session,
    current: SessionScreen.Messenger,
    panel: MessengerCommunityPanel,
) {
    val changed = change(chatFor(session) ?: return, current.community, panel)
    // Looked up after the suspending call, so the edit is applied to the screen state as it is
    // once the change has finished.
    val messenger = activeCommunityPanel(session, panel) ?: return
    mutableScreen.value = if (changed == null) {
        // The change was rejected: keep the panel open and flag the failure.
        messenger.copy(
            communityPanel = panel.copy(saving = false, failed = true),
        )
    } else {
        val verified = changed.community
        messenger.copy(
            communityPanel = changed.panel?.copy(saving = false, failed = false),
            communities = if (messenger.communities.any { it.id == verified.id }) {
                messenger.communities.map {
                    if (it.id == verified.id) verified else it
                }
            } else {
                listOf(verified) + messenger.communities
            },
            community = verified.takeIf { changed.panel != null },
        )
    }
}
