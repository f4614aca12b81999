/*
 * Runs the report-dates handler for each value the request flow emits, and suspends until that
 * flow completes.
 */
package com.bravilia.aa.nativeapp

import io.socket.client.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

internal suspend fun collectReportDateRequests(
    reportDateRequests: Flow<Unit>,
    accepted: AtomicBoolean,
    profile: Profile,
    signals: Channel<AccountLiveUpdate>,
    socket: Socket,
) {
    // collectLatest cancels a handler still running when a new request arrives, so only the newest
    // fetch can publish.
    reportDateRequests.collectLatest {
        handleReportDatesRequest(accepted, profile, signals, socket)
    }
}
