package com.bravilia.aa.nativeapp

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Снимает observer с жизненного цикла и отменяет распознавание при удалении эффекта. */
internal class LifecycleVoiceDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val voice: QuickSearchVoice
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // This cancels instead of stopping, so leaving the composition drops pending speech
        // without running a search.
        voice.cancel()
    }
}
