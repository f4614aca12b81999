/*
 * Exposes a flow of nullable sessions as a Flow<Session>. It collects the upstream flow through a
 * SessionViewModel9InvokeSuspendInlinedMap12 wrapper around each downstream collector.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SessionViewModel9InvokeSuspendInlinedMap1(
    private val thisUnsafeTransform: Flow<Session?>,
) : Flow<Session> {
    override suspend fun collect(collector: FlowCollector<Session>) {
        thisUnsafeTransform.collect(SessionViewModel9InvokeSuspendInlinedMap12(collector))
    }
}
