/*
 * Reloads the clustering product after store/product updates. Each update waits 200 ms, then waits
 * until the clustering screen is gone, changed or idle, and reloads only when it still shows that
 * store and product.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow

internal suspend fun SessionViewModel.clusteringUpdatesLoop(
    activeSession: Session,
    clusteringUpdates: Channel<Pair<String?, String?>>,
) {
    // collectLatest cancels a pending wait when a newer pair arrives, so a burst of updates
    // triggers at most one load.
    clusteringUpdates.receiveAsFlow().collectLatest { (storeCode, productId) ->
        delay(200)
        val screen = mutableScreen.first { currentScreen ->
            val state = activeClustering(activeSession, currentScreen)
            state == null ||
                state.storeCode != storeCode ||
                state.product?.id != productId ||
                (!state.loading &&
                    !state.pickingCluster &&
                    state.addressEditor == null &&
                    state.locationEditor == null)
        }
        val state = activeClustering(activeSession, screen) ?: return@collectLatest
        val product = state.product ?: return@collectLatest
        if (state.storeCode == storeCode && product.id == productId) {
            // Loads only if the current screen value is still that exact state object.
            if (mutableScreen.value === state) loadClusteringProduct(state, product)
        }
    }
}
