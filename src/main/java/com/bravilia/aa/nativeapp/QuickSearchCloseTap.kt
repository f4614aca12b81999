/*
 * Pointer handler that runs the close callback on every tap.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class QuickSearchCloseTap(
    private val close: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Reads close.value at tap time, so a callback replaced later is the one invoked.
        detectTapGestures(onTap = { close.value() })
    }
}
