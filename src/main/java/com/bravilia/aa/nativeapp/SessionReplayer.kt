/*
 * Replays one session's stored drafts each time the connectivity manager emits a replay wakeup;
 * culinary drafts and preorders also replay when the view model sends a request. One shared wakeup
 * stream feeds every enabled sender.
 */
package com.bravilia.aa.nativeapp

import android.net.ConnectivityManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch

internal class SessionReplayer(
    private val connectivity: ConnectivityManager?,
    private val illiquidsWritable: Boolean,
    private val culinaryWritable: Boolean,
    private val preordersWritable: Boolean,
    private val viewModel: SessionViewModel,
    private val session: Session,
) {
    suspend fun run(scope: CoroutineScope) {
        // Eager sharing with replay of one gives each sender the latest wakeup at once, even if it
        // subscribes later.
        val replayWakeups = connectivity!!.queueReplayWakeups().shareIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            replay = 1,
        )
        if (illiquidsWritable) {
            // Conflation drops wakeups that arrive during a sync, so at most one more sync
            // follows.
            scope.launch { replayWakeups.conflate().collect { viewModel.illiquidsDrafts.sync(session) } }
        }
        if (culinaryWritable) {
            scope.launch {
                merge(replayWakeups, viewModel.culinaryReplayRequests.receiveAsFlow())
                    .conflate()
                    .collect { viewModel.replayCulinaryDrafts(session) }
            }
        }
        if (preordersWritable) {
            // This loop is collected inline rather than launched, so run suspends here; with
            // preorders off, run returns at once while the launched loops keep running in scope.
            merge(
                replayWakeups,
                viewModel.culinaryPreorderReplayRequests.receiveAsFlow(),
            ).conflate().collect { viewModel.replayCulinaryPreorders(session) }
        }
    }
}
