/*
 * Fetches report dates over the socket and publishes them as a NoSalesReportDates update, but only
 * while accepted is set.
 */
package com.bravilia.aa.nativeapp

import io.socket.client.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

internal suspend fun handleReportDatesRequest(
    accepted: AtomicBoolean,
    profile: Profile,
    signals: Channel<AccountLiveUpdate>,
    socket: Socket,
) {
    val raw =
        withTimeoutOrNull(10_000L) { requestReportDates(socket) }
    if (accepted.get()) {
        val reportDates = raw?.let { value ->
            value.noSalesDates(profile.organization)
        }
        val update = AccountLiveUpdate.NoSalesReportDates(reportDates.orEmpty())
        // If the channel rejects the update, signals is closed for every producer sharing it.
        if (signals.trySend(update).isFailure) {
            signals.close()
        }
    }
}
