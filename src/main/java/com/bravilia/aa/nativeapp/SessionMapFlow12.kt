/*
 * Turns each upstream screen into its session or null through SessionMapCollector12; each collect
 * restarts upstream.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SessionMapFlow12(private val upstream: Flow<SessionScreen>) : Flow<Session?> {
    override suspend fun collect(collector: FlowCollector<Session?>) {
        upstream.collect(SessionMapCollector12(collector))
    }
}
