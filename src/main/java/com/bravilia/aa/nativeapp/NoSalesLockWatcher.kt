/*
 * Whenever position locks change, copies the lock snapshot for the active no-sales store into its
 * occupied field; collectLatest lets a newer signal cancel an update still pending.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.receiveAsFlow

internal class NoSalesLockWatcher(
    private val noSalesLockChanges: Channel<Unit>,
    private val viewModel: SessionViewModel,
    private val session: Session,
    private val positionLocks: NoSalesPositionLocks,
) {
    suspend fun run() {
        noSalesLockChanges.receiveAsFlow().collectLatest {
            val sales = viewModel.activeNoSalesLive(session) ?: return@collectLatest
            val storeKey = sales.store ?: return@collectLatest
            val displayLocks = positionLocks.snapshot(storeKey).orEmpty()
            // Re-reads after the snapshot so locks from one store are never written once another
            // store became active.
            val current = viewModel.activeNoSalesLive(session)
            if (current?.store != storeKey) return@collectLatest

            viewModel.updateNoSales(sales.home) {
                it.copy(occupied = displayLocks)
            }
        }
    }
}
