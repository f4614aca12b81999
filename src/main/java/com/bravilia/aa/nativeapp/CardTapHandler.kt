package com.bravilia.aa.nativeapp

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

// While fullscreen, taps on the card are consumed by a no-op handler.
internal fun Modifier.cardTapHandler(fullscreen: Boolean): Modifier =
    pointerInput(fullscreen) { if (fullscreen) detectTapGestures {} }
