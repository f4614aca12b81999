/*
 * Builds the kitchen screens' color palette from the theme. kitchenColors reads the brand accent
 * for the theme, lightens it in dark mode, and passes it with the dark flag to KitchenColors.
 * KitchenColors keeps that accent as given and picks each other color from the flag alone. Success
 * is the only color that is the same in both themes. All values are fixed once the object is
 * built.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Both constructor values are stored as is; every other property is computed once from dark at
 * construction.
 */
class KitchenColors(dark: Boolean, accent: Color) {
    val dark: Boolean = dark
    val accent: Color = accent
    /**
     * Both variants are translucent black in ARGB hex, with a higher alpha in dark mode.
     */
    val modalBarrier: Color = if (dark) Color(0x7A000000) else Color(0x33000000)
    val filledButtonText: Color = if (dark) Color(0xFF1C1C1E) else Color(0xFFFFFFFF)
    val background: Color = if (dark) Color(0xFF1C1C1E) else Color(0xFFF2F2F7)
    val surface: Color = if (dark) Color(0xFF2C2C2E) else Color(0xFFFFFFFF)
    val ink: Color = if (dark) Color(0xFFF2F2F7) else Color(0xFF000000)
    val secondary: Color = if (dark) Color(0xFFAEAEB2) else Color(0x993C3C43)
    val warning: Color = if (dark) Color(0xFFFFBB5C) else Color(0xFF9C4B0B)
    /**
     * The same green is used in both themes.
     */
    val success: Color = Color(0xFF34C759)
    val shipment: Color = if (dark) Color(0xFF89DEA9) else Color(0xFF196A43)
    val shipmentLocked: Color = if (dark) Color(0xFF8BC8FF) else Color(0xFF175C9E)
    val preorder: Color = if (dark) Color(0xFFD7AFEF) else Color(0xFF7042A8)
    val border: Color = if (dark) Color(0xFF3A3A3C) else Color(0xFFD1D1D6)
    val segment: Color = if (dark) Color(0x3D767680) else Color(0x1E767680)
    val segmentThumb: Color = if (dark) Color(0xFF636366) else Color(0xFFFFFFFF)
    val segmentPanel: Color = if (dark) Color(0xFF414242) else Color(0xFFE5E5EA)
}

@Composable
fun kitchenColors(dark: Boolean): KitchenColors {
    val accent = appBrandAccent(dark)
    return KitchenColors(
        dark = dark,
        // Dark theme uses a lightened brand accent for contrast.
        accent = if (dark) accent.lightenChannels(0.32f) else accent
    )
}
