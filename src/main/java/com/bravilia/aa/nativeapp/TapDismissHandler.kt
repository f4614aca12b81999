package com.bravilia.aa.nativeapp

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Consumes taps without doing anything with them.
private val TapDismissHandler: PointerInputEventHandler = PointerInputEventHandler {
    // The empty onTap means taps are picked up but do nothing.
    detectTapGestures {
    }
}
