/*
 * Forwards only true values as a Unit on the channel, without suspending; trySend drops the signal
 * if the channel is full or closed.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

internal class NoSalesDatesCollector(private val noSalesDates: Channel<Unit>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) noSalesDates.trySend(Unit)
    }
}
