/*
 * Turns a stream of session screens into nullable sessions: each screen forwards its account
 * home's session, or null when there is no home.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.flow.FlowCollector

private class AccountHomeSessionCollector(
    private val collector: FlowCollector<Session?>
) : FlowCollector<SessionScreen> {
    override suspend fun emit(value: SessionScreen) {
        val home = value.accountHome

        collector.emit(
            value = home
                ?.takeUnless {
                    // Offline, busy or platform-root homes also emit null, so downstream treats
                    // them like a missing home.
                    it.offline ||
                    it.isBusy ||
                    it.session.profile.isPlatformRoot
                }
                ?.session
        )
    }
}
