/*
 * Turns drag gestures into an offset held in drag, consuming each change so no other handler also
 * acts on it.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun dragHandler(
    clamp: State<(Offset) -> Offset>,
    drag: MutableState<Offset>
): PointerInputEventHandler = PointerInputEventHandler {
    detectDragGestures { change, delta ->
        change.consume()
        // The stored offset is clamped before the delta is added and the sum is clamped again.
        drag.value = clamp.value(clamp.value(drag.value) + delta)
    }
}
