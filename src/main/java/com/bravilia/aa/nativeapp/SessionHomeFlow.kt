/*
 * Maps each screen to its account-home session, emitting null unless that home is online, idle,
 * analytics-capable and not platform root.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class SessionHomeFlow(
    private val source: Flow<SessionScreen>,
) : Flow<Session?> {
    override suspend fun collect(collector: FlowCollector<Session?>) {
        // Emits once per source screen, so repeats or nulls are passed on unchanged.
        source.collect { screen ->
            collector.emit(
                screen.accountHome
                    ?.takeIf { it.offline.not() && it.isBusy.not() && it.session.profile.canOpenAnalytics && it.session.profile.isPlatformRoot.not() }
                    ?.session,
            )
        }
    }
}
