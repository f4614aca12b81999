/*
 * Feeds a flow of nullable networks into produced Compose state, which is true while a network is
 * emitted and false on null.
 */
package com.bravilia.aa.nativeapp

import android.net.Network
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

private class NetworkStateCollector<T>(
    private val produceStateScope: ProduceStateScope<Boolean>,
) : FlowCollector<Network?> {
    override suspend fun emit(network: Network?) { produceStateScope.value = network != null }
}
