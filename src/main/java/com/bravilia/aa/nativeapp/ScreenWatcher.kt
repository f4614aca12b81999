package com.bravilia.aa.nativeapp

import android.app.Application
import android.net.ConnectivityManager
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch

internal class ScreenWatcher(
    private val application: Application,
    private val viewModel: SessionViewModel,
) {
    suspend fun watch() {
        val connectivity = application.getSystemService(ConnectivityManager::class.java)
        // Pairing, then distinctUntilChanged, restarts the work below only when the session or the
        // recovery flag actually changes.
        combine(
            // Session of an idle, online, non-root account; none while an open store has no open queue.
            viewModel.mutableScreen.map { current ->
                current.accountHome
                    ?.takeUnless { it.isBusy || it.offline || it.session.profile.isPlatformRoot }
                    ?.takeUnless {
                        current is SessionScreen.NoSales && current.open && current.store != null && !current.queueOpen
                    }
                    ?.session
            }.distinctUntilChanged(),
            viewModel.offlineRecoveryForeground,
            ::Pair,
        )
            .distinctUntilChanged()
            // The watch ends with the model, which releases the offline network too.
            .onCompletion { viewModel.releaseOfflineNetwork(connectivity) }
            .collectLatest { (account, recoveryForeground) ->
                if (account == null) {
                    // With no eligible session the offline network is released and nothing runs
                    // until the next change.
                    viewModel.releaseOfflineNetwork(connectivity)
                    return@collectLatest
                }
                // Only accounts that can send illiquids retain the offline network.
                if (viewModel.api.canSubmitIlliquids(account)) viewModel.retainOfflineNetwork(connectivity)
                else viewModel.releaseOfflineNetwork(connectivity)
                coroutineScope {
                    val replayer = SessionReplayer(
                        connectivity = connectivity,
                        illiquidsWritable = viewModel.api.canSubmitIlliquids(account),
                        culinaryWritable = viewModel.api.canSubmitCulinaryReport(account),
                        preordersWritable = viewModel.api.canSubmitCulinaryPreorders(account),
                        viewModel = viewModel,
                        session = account,
                    )
                    launch { replayer.run(this) }
                    launch { ConnectivityReplayCollector(connectivity, viewModel)(account) }
                    // Keeps the replayer alive until collectLatest cancels
                    // this scope when the next distinct pair arrives.
                    awaitCancellation()
                }
            }
    }
}
