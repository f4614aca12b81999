package com.bravilia.aa.nativeapp

import androidx.compose.runtime.DisposableEffectResult

/**
 * Result for a DisposableEffect that releases the voice playback when the effect is disposed.
 */
class VoicePlaybackDisposable(private val voicePlayback: ChatVoicePlayback) : DisposableEffectResult {
    override fun dispose() {
        voicePlayback.release()
    }
}
