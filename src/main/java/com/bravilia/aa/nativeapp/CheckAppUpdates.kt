package com.bravilia.aa.nativeapp

import kotlinx.coroutines.delay

private suspend fun checkAppUpdates(
    model: SessionViewModel,
    screen: SessionScreen.Home
) {
    // Never returns; only cancelling the coroutine (delay is cancellable) stops it.
    while (true) {
        model.checkAppUpdate(screen.session, false)
        // 30 * 60 * 1000 = 1,800,000 ms, a check every 30 minutes.
        delay(30 * 60 * 1000L)
    }
}
