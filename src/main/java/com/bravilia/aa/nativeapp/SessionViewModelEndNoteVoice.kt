/*
 * Ends the given recording by calling its end with false.
 */
package com.bravilia.aa.nativeapp

internal suspend fun endNoteVoiceRecording(recording: ChatVoiceRecording) = recording.end(false)
