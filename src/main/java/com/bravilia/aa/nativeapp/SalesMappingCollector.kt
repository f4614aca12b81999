/*
 * Accepts SessionScreen values, asks the model for the active NoSales overview of each one for
 * this session, and passes that result downstream, even when it is null.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.flow.FlowCollector

internal class SalesMappingCollector(
    private val collector: FlowCollector<SessionScreen.NoSales?>,
    private val model: SessionViewModel,
    private val session: Session
) : FlowCollector<SessionScreen> {
    override suspend fun emit(value: SessionScreen) {
        collector.emit(model.activeNoSalesOverview(session, value))
    }
}
