package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.Color

/** The light theme's purple accent (the dark theme uses its lighter tone 0xFFBB86FC). */
internal val PURPLE = Color(0xFF6200EE)
