package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.Color

/** The storefront screens' action blue (retry, links). */
internal val storefrontBlue = Color(0xFF007AFF)
