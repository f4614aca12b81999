/*
 * Chains the screen flow through NoSalesFlow and HasSalesFlow, then sends a signal on the channel
 * each time the has-sales value becomes true.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun observeNoSales(
    model: SessionViewModel,
    session: Session,
    noSalesDates: Channel<Unit>
) {
    // Because of distinctUntilChanged, repeated true values send one signal until a false value
    // comes between them; this call suspends until the screen flow completes.
    model.mutableScreen
        .let { flow ->
            NoSalesFlow(flow, model, session)
        }
        .let { flow ->
            HasSalesFlow(flow).distinctUntilChanged()
        }
        .collect(NoSalesDatesCollector(noSalesDates))
}
