/*
 * Turns each NoSales value into a Boolean that is true only when it is non-null, not refreshing
 * and has an overview.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.flow.FlowCollector

internal class HasSalesCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<SessionScreen.NoSales?> {
    override suspend fun emit(value: SessionScreen.NoSales?) {
        collector.emit(value != null && !value.refreshing && value.overview != null)
    }
}
