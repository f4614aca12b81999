/*
 * Flow collector that refreshes the messenger whenever the flow emits true.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.flow.FlowCollector

internal class RefreshMessengerCollector(private val model: SessionViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A false value is ignored, so only true triggers refreshMessenger, which is always called
        // with true.
        if (value) model.refreshMessenger(true)
    }
}
