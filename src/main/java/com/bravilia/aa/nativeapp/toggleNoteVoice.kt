/*
 * Toggles a note's voice playback by key, resolving the file through open and setting failedState
 * to true on failure.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun toggleNoteVoice(
    playback: ChatVoicePlayback,
    key: String,
    open: suspend () -> File?,
    failedState: MutableState<Boolean>,
) {
    playback.toggle(
        id = key,
        resolve = open,
        onFailure = { failedState.value = true },
    )
}
