/*
 * Fetches kitchen home pending count and shipments concurrently and pairs them.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadKitchenHome(
    model: SessionViewModel,
    session: Session,
): Pair<Int, KitchenHomeShipments> {
    val pending = async { model.readKitchenHome { model.api.kitchenHomePending(session) } }
    val shipments = async { model.readKitchenHome { model.api.kitchenHomeShipments(session) } }
    // Both requests start before either is awaited, so they run in parallel.
    return pending.await() to shipments.await()
}
