/*
 * Sends each draft concurrently, one async per draft in the receiving scope, then waits for all.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

suspend fun CoroutineScope.syncDrafts(
    pair: List<IlliquidsDraft>,
    repository: IlliquidsDraftRepository,
    session: Session
): List<Unit> {
    val deferred = pair.map { draft ->
        val session0 = session
        async {
            repository.send(session0, draft)
        }
    }
    // awaitAll keeps input order and throws if any send fails.
    return deferred.awaitAll()
}
