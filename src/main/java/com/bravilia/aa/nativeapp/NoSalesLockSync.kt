/*
 * Turns changes in the no-sales live store or the position-lock connection into signals on
 * noSalesLockChanges.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

private suspend fun SessionViewModel.noSalesLockSync(
            positionLocks: NoSalesPositionLocks,
            session: Session,
            noSalesLockChanges: Channel<Unit>,
        ) {
            mutableScreen
                .map { activeNoSalesLive(session, it)?.store }
                .distinctUntilChanged()
                .combine(positionLocks.connection) { _, _ -> Unit }
                .collect { noSalesLockChanges.trySend(Unit) }
        }
