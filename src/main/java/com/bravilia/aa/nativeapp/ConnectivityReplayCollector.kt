/*
 * Replays a session's no-sales drafts on each connectivity replay wakeup, for as long as the
 * collection runs.
 */
package com.bravilia.aa.nativeapp

import android.net.ConnectivityManager
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.conflate

@OptIn(ExperimentalCoroutinesApi::class)
internal class ConnectivityReplayCollector(
  private val connectivity: ConnectivityManager,
  private val model: SessionViewModel,
) {
  suspend operator fun invoke(session: Session?) {
    session?.let {
      // Wakeups that arrive while a replay runs are conflated, so only the latest pending one
      // triggers the next replay.
      connectivity.queueReplayWakeups()
        .conflate()
        .collect {
          model.replayNoSalesDrafts(session)
        }
    }
  }
}
