package com.bravilia.aa.nativeapp

import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge

/**
 * Emits the current default network, then every change of it; null when it is lost.
 */
fun defaultNetworkChanges(connectivity: ConnectivityManager): Flow<Network?> = callbackFlow {
    var attached = connectivity.activeNetwork
    trySend(attached)
    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Repeated onAvailable for the network already held sends nothing, so each network
            // wakes replay once.
            if (network == attached) return
            attached = network
            trySend(network)
        }

        override fun onLost(network: Network) {
            // Losing a network other than the one held changes nothing.
            if (network != attached) return
            attached = null
            trySend(null)
        }
    }
    connectivity.registerDefaultNetworkCallback(callback)
    awaitClose { connectivity.unregisterNetworkCallback(callback) }
}

/**
 * Wakes queue replay when a new default network appears and, independently, every 20 s, which
 * also covers networks that become usable without a callback.
 */
fun ConnectivityManager.queueReplayWakeups(): Flow<Unit> = merge(
    flow {
        // The first value, even null, wakes replay once at start. Later nulls, which mean the
        // network was lost, never wake it.
        var first = true
        defaultNetworkChanges(this@queueReplayWakeups).collect { network ->
            if (first || network != null) emit(Unit)
            first = false
        }
    },
    flow {
        while (true) {
            delay(20_000)
            emit(Unit)
        }
    },
)
