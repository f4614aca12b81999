package com.bravilia.aa.nativeapp

import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Swallows every pointer event so nothing reaches the content underneath.
internal val awaitPointerEvents: PointerInputEventHandler = PointerInputEventHandler {
    awaitPointerEventScope {
        // Runs until the pointer input coroutine is cancelled.
        while (true) awaitPointerEvent()
    }
}
