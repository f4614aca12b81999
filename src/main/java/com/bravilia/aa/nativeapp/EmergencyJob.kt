/*
 * For each connection change, refreshes the emergency inbox and vibrates only if the refresh
 * returns true and the change reports connected.
 */
package com.bravilia.aa.nativeapp

import android.app.Application
import kotlinx.coroutines.channels.Channel

internal class EmergencyJob(
    private val emergencyChanges: Channel<Boolean>,
    private val inbox: EmergencyInbox?,
    private val model: SessionViewModel,
) {
    suspend fun run() {
        for (connected in emergencyChanges) {
            // A null inbox counts as not authenticated.
            val authenticated = inbox?.refresh() == true
            if (authenticated && connected) vibrateForEmergency(model.getApplication<Application>())
        }
    }
}
