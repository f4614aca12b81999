/*
 * Reports a no-sales refresh phase to the sync progress state, and only for manual refreshes.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleSyncPhase(
    phase: NoSalesRefreshPhase,
    manual: Boolean,
    syncProgress: MutableState<DashboardSyncProgress?>
) {
    // Writes the state on the main thread; immediate skips the redispatch if the code is already
    // running there.
    if (manual) withContext(Dispatchers.Main.immediate) {
        setSyncPhaseProgress(phase, syncProgress)
    }
}
