/*
 * Watches the screen for an idle account home whose session is outside the root and master
 * organizations. While that session stays current, it periodically submits whichever reports the
 * API says are due. collectLatest cancels the polling loop whenever the watched session changes or
 * disappears, so each loop serves only one session. The last attempt time is kept on the view
 * model, which holds the hourly limit across sessions.
 */
package com.bravilia.aa.nativeapp

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private class SessionWatcher(private val application: Application, private val viewModel: SessionViewModel) {
    suspend fun run() {
        val connectivity = application.getSystemService(ConnectivityManager::class.java)
        // A busy home maps to null, which cancels any running loop; distinctUntilChanged restarts
        // work only when the resulting session actually changes.
        viewModel.mutableScreen.map { screen ->
            val home = screen.accountHome?.takeUnless { it.isBusy }
                ?: return@map null
            // Sessions of the "root" and "master" organizations are not watched.
            home.session?.takeUnless {
                it.profile.organization == "root" || it.profile.organization == "master"
            }
        }.distinctUntilChanged().collectLatest { session ->
            if (session == null) return@collectLatest
            // The due flags are computed once per session, so if none is due, no loop starts until
            // a different session arrives.
            val culinaryDue = viewModel.api.canSubmitCulinaryReport(session)
            val illiquidsDue = viewModel.api.canSubmitIlliquids(session)
            val preordersDue = viewModel.api.canSubmitCulinaryPreorders(session)
            if (!culinaryDue && !preordersDue && !illiquidsDue) return@collectLatest
            // coroutineScope lets the launched syncs run beside the loop and be cancelled with it
            // when collectLatest moves on.
            coroutineScope {
                while (isActive) {
                    // Checks run every five minutes but submit at most hourly: a check 55 minutes
                    // after the last attempt skips, and one 60 or more minutes after submits.
                    delay(Duration.ofMinutes(5).toMillis())
                    // Online means a validated network over cellular, Wi-Fi or VPN; having no
                    // active network or no capabilities counts as offline.
                    val online = connectivity.activeNetwork?.let { connectivity.getNetworkCapabilities(it) }?.let {
                        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                            (it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                it.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                    } == true
                    if (!online || Duration.between(viewModel.lastPeriodicReportSubmissionAttemptAt, Instant.now()) < Duration.ofHours(1)) {
                        continue
                    }
                    // The time is stamped before syncing, so a slow sync still counts against the
                    // hour.
                    viewModel.lastPeriodicReportSubmissionAttemptAt = Instant.now()
                    if (illiquidsDue) {
                        launch {
                            viewModel.warehouse.syncPendingIlliquids(application, session)
                            viewModel.refreshWarehouse(session, allowTransition = true)
                        }
                    }
                    // Illiquids and preorders run in launched coroutines, but these culinary steps
                    // run in order inside the loop and delay the next check until they finish.
                    if (culinaryDue) {
                        viewModel.wpBridge.syncPending(session)
                        viewModel.culinary.syncPending(session)
                        viewModel.refreshWooProducts(session, allowTransition = true)
                    }
                    if (preordersDue) {
                        launch { viewModel.culinary.reconcilePreorderCache(session) }
                    }
                }
            }
        }
    }
}
