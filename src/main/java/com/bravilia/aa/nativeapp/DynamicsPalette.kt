/*
 * Picks each of five colors from a dark or a light ARGB value, chosen once by the constructor
 * flag.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.Color

internal class DynamicsPalette(dark: Boolean) {
    val background = Color(if (dark) 0xFF10121D else 0xFFF3F4FA)
    val surface = Color(if (dark) 0xFF2C2C2E else 0xFFFFFFFF)
    val ink = Color(if (dark) 0xFFF2F2F7 else 0xFF000000)
    val muted = Color(if (dark) 0xFFAEAEB2 else 0xFF6C6C70)
    val control = Color(if (dark) 0xFF262838 else 0xFFE7E8F0)
}
