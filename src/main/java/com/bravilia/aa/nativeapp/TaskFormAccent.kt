package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.Color

/** The task forms' accent: the check of the chosen row. */
internal val taskFormAccent = Color(0xFF007AFF)
