/*
 * Chooses the filter panel's palette from the dark flag at construction, so every colour is fixed
 * for the instance. A theme switch needs a new instance.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.Color

internal class CatalogFilterColors(val dark: Boolean) {
    val panel = if (dark) Color(0xFF1C1C1E) else Color.White
    val field = if (dark) Color(0xFF2C2C2E) else Color(0xFFF2F2F7)
    val ink = if (dark) Color.White else Color(0xFF1C1C1E)
    val muted = if (dark) Color.White.copy(alpha = .70f) else Color(0xFF8E8E93)
    val handle = if (dark) Color.White.copy(alpha = .24f) else Color.Black.copy(alpha = .12f)
}
