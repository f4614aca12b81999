/*
 * Maps a no-sales refresh phase onto the dashboard sync progress state.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.MutableState

internal fun setSyncPhaseProgress(
    phase: NoSalesRefreshPhase,
    syncProgress: MutableState<DashboardSyncProgress?>
) {
    // The when has no else branch, so adding a phase stops compilation until that phase is mapped
    // here.
    syncProgress.value = when (phase) {
        NoSalesRefreshPhase.Download -> DashboardSyncProgress.Downloading
        NoSalesRefreshPhase.Save -> DashboardSyncProgress.Saving
    }
}
