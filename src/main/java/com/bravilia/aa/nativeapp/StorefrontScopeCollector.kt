package com.bravilia.aa.nativeapp

import kotlinx.coroutines.flow.FlowCollector

private class StorefrontScopeCollector(
    private val collector: FlowCollector<StorefrontLiveScope?>
) : FlowCollector<SessionScreen> {
    override suspend fun emit(value: SessionScreen) {
        collector.emit(
            value = (value as? SessionScreen.Storefronts)?.getLiveScope()
        )
    }
}
