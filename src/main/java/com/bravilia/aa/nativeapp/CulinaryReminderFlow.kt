/*
 * Adapts a screen flow so each collect runs upstream through a CulinaryReminderCollector, giving
 * one session-or-null per screen.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CulinaryReminderFlow internal constructor(
    private val upstream: Flow<SessionScreen>,
) : Flow<Session?> {
    override suspend fun collect(collector: FlowCollector<Session?>) {
        upstream.collect(CulinaryReminderCollector(collector))
    }
}
