/*
 * Calls refreshLiveTasks once for each Unit read from the channel, one at a time.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay

internal suspend fun runLiveTasks(
    tasks: Channel<Unit>,
    model: SessionViewModel,
    session: Session
) {
    // Ends when the channel is closed
    for (task in tasks) {
        model.refreshLiveTasks(session)
        // Keeps consecutive refreshes at least 750 ms apart, however fast signals arrive.
        delay(750L)
    }
}
