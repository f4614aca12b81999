/*
 * Turns each screen into one KitchenHomeScope that pairs the account session with visibility and
 * connectivity flags.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.flow.FlowCollector

class KitchenHomeCollector(
    private val downstream: FlowCollector<KitchenHomeScope>,
) : FlowCollector<SessionScreen> {
    override suspend fun emit(value: SessionScreen) {
        val home = value.accountHome
        // A platform-root profile gives a null session, but both flags are still computed.
        val session = home?.session?.takeUnless { it.profile.isPlatformRoot }
        // Only a Home screen that is neither busy nor syncing login counts as visible, and online
        // also needs the home not offline.
        val settledHome = (value as? SessionScreen.Home)?.takeUnless { it.isBusy || it.loginSync != null }
        downstream.emit(
            KitchenHomeScope(
                session = session,
                visible = settledHome != null,
                online = settledHome != null && home != null && !home.offline,
            ),
        )
    }
}
