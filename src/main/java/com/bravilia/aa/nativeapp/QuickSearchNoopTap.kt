/*
 * Tap handler whose taps trigger no action.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object QuickSearchNoopTap : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The empty onTap still runs tap detection on this element, but unlike QuickSearchCloseTap
        // it calls nothing.
        detectTapGestures(onTap = {})
    }
}
