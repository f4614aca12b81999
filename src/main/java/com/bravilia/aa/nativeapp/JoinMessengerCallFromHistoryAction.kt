/*
 * Wraps one chat message as a no-argument callback that asks the session model to join the
 * messenger call from that message in the history.
 */
package com.bravilia.aa.nativeapp

internal class JoinMessengerCallFromHistoryAction(
    private val model: SessionViewModel,
    private val message: ChatMessage
) : () -> Unit {
    override fun invoke() {
        model.joinMessengerCallFromHistory(message)
    }
}
