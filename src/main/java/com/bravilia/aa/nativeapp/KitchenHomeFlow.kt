/*
 * Adapts a screen flow into KitchenHomeScope values, and each collect call runs upstream once
 * through a new KitchenHomeCollector.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class KitchenHomeFlow(
    private val upstream: Flow<SessionScreen>,
) : Flow<KitchenHomeScope> {
    override suspend fun collect(collector: FlowCollector<KitchenHomeScope>) {
        upstream.collect(KitchenHomeCollector(collector))
    }
}
