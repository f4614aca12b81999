/*
 * Sends the trimmed notes and the untrimmed deadline, then clears the sending flag and reports the
 * result.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.MutableState

suspend fun submitTaskForm(
    send: suspend (String, String) -> Boolean,
    finished: (Boolean) -> Unit,
    notesState: MutableState<String>,
    deadlineState: MutableState<String>,
    sendingState: MutableState<Boolean>,
) {
    val sent = send(notesState.value.trim(), deadlineState.value)
    // The flag is cleared before the callback, so finished sees sending as false.
    sendingState.value = false
    finished(sent)
}
