/*
 * Forwards each screen downstream as a session: the home session of an offline Messenger screen
 * whose messenger is available.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.flow.FlowCollector

internal class MessengerSessionCollector(
    private val downstream: FlowCollector<Session?>,
    private val viewModel: SessionViewModel,
) : FlowCollector<SessionScreen> {
    override suspend fun emit(value: SessionScreen) {
        val target = (value as? SessionScreen.Messenger)
            ?.home
            ?.takeIf { it.offline && viewModel.messengerAvailable(it.session) }
            ?.session
        // Every other screen emits null rather than being skipped.
        downstream.emit(target)
    }
}
