/*
 * Forwards to reload with the same arguments as reloadEntriesFirst, but being private it is
 * callable only from this file.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.reloadEntriesSecond(
    session: Session,
    model: SessionViewModel,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    entries: MutableState<List<EmergencyAdminEntry>>
) {
    reload(session, model, error, loading, entries)
}
