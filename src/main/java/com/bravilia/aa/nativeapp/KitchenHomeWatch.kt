package com.bravilia.aa.nativeapp

import java.io.IOException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Keeps the Home kitchen badge current: reads the pending weight changes and today's shipment
 * periods once a settled Home shows a session, and while it is online again on each
 * kitchenHomeWake and every minute.
 */
internal suspend fun SessionViewModel.watchKitchenHome() {
    KitchenHomeFlow(mutableScreen).distinctUntilChanged().collectLatest { scope ->
        val session = scope.session?.takeIf { scope.visible } ?: return@collectLatest
        var observed = kitchenHomeWake.value
        do {
            try {
                val (pending, shipments) = coroutineScope { loadKitchenHome(this@watchKitchenHome, session) }
                mutableKitchenHome.value = KitchenHomeState(session, pending, shipments)
            } catch (_: AuthException) {
            } catch (_: IOException) {
            }
            if (!scope.online) break
            observed = withTimeoutOrNull(60_000) { awaitKitchenHomeChange(observed) } ?: observed
        } while (true)
    }
}
