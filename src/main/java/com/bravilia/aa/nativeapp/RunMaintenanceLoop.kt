/*
 * Fetches the maintenance status once for each queued request until the request channel closes.
 * While accepted is set, each parsed status is forwarded as a MaintenanceChanged update.
 */
package com.bravilia.aa.nativeapp

import io.socket.client.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

internal suspend fun runMaintenanceLoop(
    maintenanceRequests: Channel<Unit>,
    profile: Profile,
    accepted: AtomicBoolean,
    signals: Channel<AccountLiveUpdate>,
    socket: Socket,
) {
    // Queue an initial request so the status is fetched once on start.
    maintenanceRequests.trySend(Unit)
    for (request in maintenanceRequests) {
        val raw =
            withTimeoutOrNull(3_000L) { requestMaintenanceStatus(socket) }
        val status = raw?.let { value ->
            value.maintenanceStatus(profile.organization)
        }
        // trySend runs only after both earlier checks pass, and if it fails, signals is closed.
        if (accepted.get() && status != null && signals.trySend(
                AccountLiveUpdate.MaintenanceChanged(
                    status.active,
                    status.message,
                )
            ).isFailure
        ) {
            signals.close()
        }
    }
}
