/*
 * Maps each screen to its session only when it is a Home that allows users, is online and not
 * busy; otherwise emits null.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.flow.FlowCollector

internal class SessionMapCollector12<T>(
    private val downstream: FlowCollector<Session?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast throws if a value is not a SessionScreen.
        downstream.emit(
            (value as SessionScreen).let { screen ->
                (screen as? SessionScreen.Home)?.takeIf { home -> home.usersAllowed && !home.offline && !home.isBusy }?.session
            },
        )
    }
}
