/*
 * Renders one emergency administration entry as a card. Its menu and readers taps open panels for
 * that entry through show, and its toggle action runs write with this entry's toggle and an error
 * message for a failed change.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun EmergencyAdminCardContent(
    entry: EmergencyAdminEntry,
    dark: Boolean,
    palette: TaskPalette,
    error: MutableState<String?>,
    panel: MutableState<EmergencyAdminPanel?>,
    writing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    scope: CoroutineScope,
    model: SessionViewModel,
    session: Session,
    entries: MutableState<List<EmergencyAdminEntry>>
) {
    // The fourth argument is true only while neither writing nor loading is set, so the card is
    // inactive during any write or reload.
    EmergencyAdministrationCard(entry, dark, palette, !writing.value && !loading.value, { show(error, panel, EmergencyAdminPanel.Menu(entry)) }, { show(error, panel, EmergencyAdminPanel.Readers(entry)) }) { write(scope, writing, loading, error, model, session, panel, entries, "Не удалось изменить состояние рассылки") { it.toggle(entry) } }
}
