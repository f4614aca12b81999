/*
 * Ends a composable's voice playback effect: on disposal it stops observing the lifecycle, then
 * releases the playback.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class NotePlaybackDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val playback: ChatVoicePlayback,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        playback.release()
    }
}
