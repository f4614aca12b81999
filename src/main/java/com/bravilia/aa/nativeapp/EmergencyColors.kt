package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.Color

/** Tint of the emergency screens' destructive actions (delete). */
val emergencyRed = Color(0xFFFF3B30)

/** Tint of the emergency screens' confirming actions. */
val emergencyGreen = Color(0xFF34C759)
