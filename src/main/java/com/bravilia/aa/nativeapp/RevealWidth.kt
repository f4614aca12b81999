package com.bravilia.aa.nativeapp

import androidx.compose.ui.unit.dp

/** Width of each action a no-sales row reveals when swiped left. */
internal val REVEAL_WIDTH = 72.dp
