package com.bravilia.aa.nativeapp

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Swallows taps so they do not reach the content below the overlay.
internal object NoSalesVerificationFeedbackTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // An empty onTap still consumes the tap, so removing this call lets taps fall through.
        detectTapGestures(
            onTap = {},
        )
    }
}
