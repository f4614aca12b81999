/*
 * Handles each chat refresh signal in turn: waits for the messenger to stop loading, refreshes it
 * if the session still has one, then pauses 350 ms.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

internal class ChatRefreshLoop(
    private val chatRefreshes: Channel<Unit>,
    private val viewModel: SessionViewModel,
    private val session: Session,
) {
    suspend fun run() {
        for (ignored in chatRefreshes) {
            // A null messenger also ends the wait, since null != true.
            viewModel.mutableScreen.first { screen ->
                viewModel.messengerFor(session, screen)?.loading != true
            }
            if (viewModel.messengerFor(session) != null) {
                viewModel.refreshMessenger()
            }
            delay(350)
        }
    }
}
