/*
 * Retries recovering an offline Home while the app is in the foreground and a network is present.
 * collectLatest cancels a running retry loop whenever the combined session/network pair changes or
 * turns null.
 */
package com.bravilia.aa.nativeapp

import android.app.Application
import android.net.ConnectivityManager
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

@OptIn(ExperimentalCoroutinesApi::class)
internal class SessionRecoveryWatcher(
  private val application: Application,
  private val model: SessionViewModel,
) {
  suspend fun watch() {
    val connectivity = application.getSystemService(ConnectivityManager::class.java)!!
    // Only an offline Home without a login sync counts, and a null pair ends the retries.
    combine(
      model.mutableScreen
        .map { getRecoverableHome(it)?.takeIf { home -> home.offline && home.loginSync == null }?.session }
        .distinctUntilChanged(),
      model.offlineRecoveryForeground,
      defaultNetworkChanges(connectivity),
    ) { session, foreground, network ->
      if (session != null && foreground && network != null) session to network else null
    }
      .distinctUntilChanged()
      .collectLatest session@{ pair ->
      val (session, _) = pair ?: return@session
      // Up to 10 attempts, waiting 1 s at first and doubling the wait up to 5 s.
      var attemptDelayMillis = 1000L
      repeat(10) { attempt ->
        val home = getRecoverableHome(model.mutableScreen.value) ?: return@session
        // Stops once the shown Home is another session instance or is back online.
        if (home.session !== session || !home.offline) return@session
        // A busy Home skips this attempt but still waits before the next one.
        if (!home.isBusy) {
          model.recoverOfflineHome(home, true)
        }

        // No wait follows the tenth attempt, so the waits run 1, 2, 4, then 5 s six times, 37 s in
        // all.
        if (attempt < 9) {
          delay(attemptDelayMillis)
          attemptDelayMillis =
            (attemptDelayMillis * 2).coerceAtMost(5000L)
        }
      }
    }
  }
}

/** The shown Home, which the reconnect may reopen online (the header's reconnect acts on it too). */
internal fun getRecoverableHome(screen: SessionScreen): SessionScreen.Home? = screen as? SessionScreen.Home
