package com.bravilia.aa.nativeapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// Drains every candidate concurrently, each drain holding one of [permits]; awaitAll returns
// the results in candidate order.
internal suspend fun CoroutineScope.drainPendingResults(
    candidates: List<PickingPending>,
    permits: Semaphore,
    repository: WarehouseRepository,
    session: Session,
    scope: String,
): List<PickingSync> = candidates.map { pending ->
    async {
        // Every async starts at once but suspends until a permit is free, so no more drains run
        // together than the semaphore has permits.
        permits.withPermit { repository.drainRequest(session, scope, pending.requestId) }
    }
}.awaitAll()
