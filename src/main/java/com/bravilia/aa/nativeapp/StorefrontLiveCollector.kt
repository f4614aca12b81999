/*
 * Collects live storefront updates and applies them only while the current screen is Storefronts
 * for this same live scope. Reconnects reload storefronts, disconnects clear occupancy, lock
 * updates publish owners, and summaries may restart a report refresh. The two Ref holders keep
 * state across emits: whether a connection was already seen, and the latest report refresh job.
 */
package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class StorefrontLiveCollector(
    private val model: SessionViewModel,
    private val scope: StorefrontLiveScope,
    private val connectedBefore: Ref.BooleanRef,
    private val reportRefresh: Ref.ObjectRef<Job?>,
    private val coroutineScope: CoroutineScope,
) : FlowCollector<StorefrontLiveUpdate> {
    override suspend fun emit(value: StorefrontLiveUpdate) {
        // Updates that arrive while another screen is shown are dropped.
        val current = model.mutableScreen.value as? SessionScreen.Storefronts ?: return
        if (current.liveScope != scope) return
        when (value) {
            StorefrontLiveUpdate.Connected -> {
                // Reload only on reconnects, not on the first connection.
                if (connectedBefore.element &&
                    model.mayApplyLiveStorefront(current) && current.history == null
                ) model.loadStorefronts(current, true)
                // This is set after the check, so the first Connected never triggers a reload.
                connectedBefore.element = true
            }
            StorefrontLiveUpdate.Disconnected ->
                model.mutableStorefrontOccupancy.value = null
            is StorefrontLiveUpdate.Locks ->
                model.mutableStorefrontOccupancy.value = StorefrontOccupancy(scope, value.owners)
            is StorefrontLiveUpdate.Summary -> {
                // A null result means the summary was not applied, so no refresh is launched.
                val updated = model.receiveStorefrontSummary(scope, value.value)
                if (
                    updated != null &&
                    updated.selected?.id == value.value.id &&
                    updated.history == null &&
                    model.mayApplyLiveStorefront(updated)
                ) {
                    // The previous refresh job is cancelled so that a newer summary replaces it.
                    reportRefresh.element?.cancel()
                    reportRefresh.element = coroutineScope.launch {
                        model.refreshLiveStorefrontReport(updated, scope, value.value.id)
                    }
                }
            }
        }
    }
}
