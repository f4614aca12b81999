/*
 * Maps each screen to a session a culinary reminder may use, emitting null rather than skipping,
 * so every screen produces one value.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.flow.FlowCollector

class CulinaryReminderCollector(
    private val downstream: FlowCollector<Session?>,
) : FlowCollector<SessionScreen> {
    override suspend fun emit(value: SessionScreen) {
        val accountHome = value.accountHome
        // A busy or login-syncing home gives null, as does a blank store code.
        val settledHome = accountHome?.takeUnless { it.isBusy || it.loginSync != null }
        downstream.emit(
            settledHome?.session?.takeIf { !it.profile.storeCode.isNullOrBlank() },
        )
    }
}
