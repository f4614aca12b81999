/*
 * Turns a screen flow into a Session flow: each collect restarts upstream and hands every screen,
 * with the model, to SessionMapCollector11.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SessionMapFlow11(private val upstream: Flow<SessionScreen>, private val model: SessionViewModel) : Flow<Session> {
    override suspend fun collect(collector: FlowCollector<Session>) {
        upstream.collect(SessionMapCollector11(collector, model))
    }
}
