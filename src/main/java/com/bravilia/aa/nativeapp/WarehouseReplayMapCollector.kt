/*
 * Maps each emitted screen to its account-home session, emitting null when home is busy, login
 * sync is pending, or the profile cannot open the warehouse.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.flow.FlowCollector

class WarehouseReplayMapCollector<T>(
    private val downstream: FlowCollector<Session?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val home = (value as SessionScreen).accountHome
            ?.takeUnless { sess -> sess.isBusy || sess.loginSync != null }
        downstream.emit(home?.session?.takeIf { session -> session.profile.canOpenWarehouse })
    }
}
