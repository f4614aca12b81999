/*
 * On each directory refresh signal, fetches the conversation list and writes it into this
 * session's messenger screen. An open group chat is rebound to its fresh entry, or the messenger
 * is closed when that entry disappeared.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.channels.Channel

internal class ChatDirectorySync(
    private val chatDirectoryRefreshes: Channel<Unit>,
    private val chat: AccountChat,
    private val viewModel: SessionViewModel,
    private val session: Session,
) {
    suspend fun run() {
        for (tick in chatDirectoryRefreshes) {
            // A null fetch skips this tick and leaves the screen unchanged.
            val fresh = chat.conversations() ?: continue
            val messenger = viewModel.messengerFor(session) ?: continue
            // Only an open chat with group info is matched; any other open chat keeps its current
            // object and is never closed here.
            val openChat = messenger.conversation?.takeIf { it.hasGroupInfo }
            val matched = openChat?.let { open ->
                fresh.firstOrNull {
                    // Id, type and communityId must all be equal, so the same id in another
                    // community does not match.
                    it.id == open.id && it.type == open.type && it.communityId == open.communityId
                }
            }
            viewModel.mutableScreen.value = messenger.copy(
                conversations = fresh,
                conversation = matched ?: messenger.conversation,
            )
            // The open group chat is gone from the list; close it unless its panel is still saving.
            if (openChat != null && matched == null && messenger.groupPanel?.saving != true) {
                viewModel.closeMessenger()
            }
        }
    }
}
