/*
 * Loads a session's task creation stores while task executors load concurrently in the given
 * scope, then pairs both lists.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class DirectoryLoader(
    private val viewModel: SessionViewModel,
    private val session: Session,
) {
    suspend fun load(scope: CoroutineScope): Pair<List<StoreSnapshot>, List<TaskExecutor>> {
        val executors = scope.async { viewModel.api.taskExecutors(session) }
        val stores = viewModel.api.taskCreationStores(session)
        return stores to executors.await()
    }
}
