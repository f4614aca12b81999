package com.bravilia.aa.nativeapp

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The kitchen screens' colours for the dialogs they open; light colours with the default accent until a screen provides its own. */
val LocalKitchenColors = staticCompositionLocalOf { KitchenColors(false, Color(0xFF007AFF)) }
