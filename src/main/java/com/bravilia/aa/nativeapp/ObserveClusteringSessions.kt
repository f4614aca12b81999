package com.bravilia.aa.nativeapp

import android.app.Application
import android.net.ConnectivityManager
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * collectLatest cancels the running replay loop whenever the eligible session changes or becomes
 * null.
 */
internal suspend fun SessionViewModel.observeClusteringSessions(application: Application) {
    val connectivity = application.getSystemService(ConnectivityManager::class.java)
    // Only an online, idle account home that may search has its cluster assignments replayed.
    mutableScreen.map { screen ->
        screen.accountHome
            ?.takeUnless { it.offline || it.isBusy || !it.session.profile.canSearch }
            ?.session
    }.distinctUntilChanged().collectLatest { session ->
        if (session == null) return@collectLatest
        // conflate keeps only the newest wakeup while a replay runs, so a burst causes at most one
        // extra replay.
        connectivity!!.queueReplayWakeups().conflate().collect {
            val ownProductIds = clusterAssignments.replay(session) {
                mutableScreen.value.accountHome?.session === session
            }
            // The screen is read again after the replay, since it may have changed meanwhile.
            val screen = mutableScreen.value as? SessionScreen.Clustering
            val product = screen?.product
            // Reload the shown product only when no editor or picker is open on it.
            if (
                screen != null &&
                screen.analytics?.home?.session === session &&
                product != null &&
                product.id in ownProductIds &&
                !screen.choosingStore &&
                !screen.pickingCluster &&
                screen.addressEditor == null &&
                screen.locationEditor == null
            ) {
                // The sent value is no longer queued, so saving is cleared.
                loadClusteringProduct(screen.copy(saving = null), product)
            }
        }
    }
}
