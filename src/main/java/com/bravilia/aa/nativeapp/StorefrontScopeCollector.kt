/*
 * Maps each session screen to its live storefront scope and emits null for any non-Storefronts
 * screen, so each upstream value yields one emission.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.flow.FlowCollector

internal class StorefrontScopeCollector(
    private val collector: FlowCollector<StorefrontLiveScope?>
) : FlowCollector<SessionScreen> {
    override suspend fun emit(value: SessionScreen) {
        collector.emit(
            value = (value as? SessionScreen.Storefronts)?.liveScope
        )
    }
}
