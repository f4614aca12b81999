/*
 * Turns a long press into hold-to-talk: each gesture checks canStartVoice, waits for the long
 * press, calls startVoice, consumes all pointer events while any finger is down, then stops the
 * voice.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Запускает голос после долгого нажатия и останавливает его, когда палец отпущен. */
internal class QuickSearchGestureHandler(
    private val voice: QuickSearchVoice,
    private val canStartVoice: State<Boolean>,
    private val startVoice: State<() -> Unit>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            if (!canStartVoice.value) return@awaitEachGesture
            // A null result means the finger lifted or the press was cancelled before the
            // long-press timeout, so the gesture ends without voice.
            awaitLongPressOrCancellation(down.id)?.consume() ?: return@awaitEachGesture
            startVoice.value()
            try {
                // Поглощаем события, пока хоть один указатель нажат.
                do {
                    val event = awaitPointerEvent()
                    event.changes.forEach { it.consume() }
                } while (event.changes.any { it.pressed })
            } finally {
                // Placed in finally so stop also runs when the gesture coroutine is cancelled
                // while the finger is still held.
                voice.stop()
            }
        }
    }
}
