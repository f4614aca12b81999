/*
 * Module-wide entry point that forwards the session, model and state holders unchanged to reload.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.reloadEntriesFirst(
    session: Session,
    model: SessionViewModel,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    entries: MutableState<List<EmergencyAdminEntry>>
) {
    reload(session, model, error, loading, entries)
}
