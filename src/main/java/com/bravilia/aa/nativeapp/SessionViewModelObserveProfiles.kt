package com.bravilia.aa.nativeapp

import kotlinx.coroutines.channels.Channel

/**
 * Refreshes the active profile for every value received on [profileChanges],
 * one at a time, until the channel is closed.
 */
internal suspend fun SessionViewModel.observeProfileChanges(
    profileChanges: Channel<Boolean>,
    session: Session,
) {
    // Each refresh finishes before the next value is received, so refreshes never overlap.
    for (changed in profileChanges) {
        refreshActiveProfile(session, changed)
    }
}
