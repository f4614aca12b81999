package com.bravilia.aa.nativeapp

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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

/** Starts the checks for an online Home; the model cancels them when another Home or sign-in follows. */
internal fun SessionViewModel.launchAppUpdateChecks(screen: SessionScreen.Home): Job =
    viewModelScope.launch { checkAppUpdates(this@launchAppUpdateChecks, screen) }
