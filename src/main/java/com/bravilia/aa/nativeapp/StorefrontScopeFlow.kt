/*
 * Each collect re-collects the upstream screen flow through a StorefrontScopeCollector, so
 * downstream gets one nullable scope per screen, in upstream order.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StorefrontScopeFlow(
    private val upstream: Flow<SessionScreen>
) : Flow<StorefrontLiveScope?> {
    override suspend fun collect(collector: FlowCollector<StorefrontLiveScope?>) {
        upstream.collect(
            StorefrontScopeCollector(collector)
        )
    }
}
