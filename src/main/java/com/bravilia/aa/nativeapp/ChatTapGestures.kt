package com.bravilia.aa.nativeapp

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Swallows taps without acting on them.
 */
internal suspend fun PointerInputScope.detectChatTaps() {
    // An empty onTap still consumes each completed tap.
    detectTapGestures(onTap = {})
}
