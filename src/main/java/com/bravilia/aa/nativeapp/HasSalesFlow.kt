/*
 * Lazily wraps a nullable NoSales flow so that each collection re-emits it as that Boolean through
 * HasSalesCollector.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class HasSalesFlow(private val flow: Flow<SessionScreen.NoSales?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(HasSalesCollector(collector))
    }
}
