/*
 * Maps each SessionScreen from the source flow to the model's active NoSales overview for the
 * given session, through SalesMappingCollector. Nothing runs until the flow is collected.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NoSalesFlow(
    private val flow: Flow<SessionScreen>,
    private val model: SessionViewModel,
    private val session: Session
) : Flow<SessionScreen.NoSales?> {
    override suspend fun collect(collector: FlowCollector<SessionScreen.NoSales?>) {
        flow.collect(SalesMappingCollector(collector, model, session))
    }
}
