package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.Color

/**
 * One colour set for the storefront screens: a true-black dark variant or a
 * grey light variant with white cards.
 */
class StorefrontColors(val dark: Boolean) {
    /**
     * Dark uses pure black behind grey surfaces; light uses a grey background behind white cards.
     */
    val background = if (dark) Color.Black else Color(0xFFF2F2F7)
    val surface = if (dark) Color(0xFF1C1C1E) else Color.White
    val listingSurface = if (dark) Color(0xFF2C2C2E) else Color.White
    val ink = if (dark) Color(0xFFF2F2F7) else Color.Black
    /**
     * Light secondary and tertiary share one grey at different alpha, so they blend with whatever
     * is beneath.
     */
    val secondary = if (dark) Color(0xFFAEAEB2) else Color(0x993C3C43)
    val tertiary = if (dark) Color(0xFF8E8E93) else Color(0x4C3C3C43)
    /** Search field: its band, fill and hint. */
    val search = if (dark) Color(0xFF2C2C2E) else Color(0xFFE5E5EA)
    /**
     * Both fills are translucent, so they tint the search band under them.
     */
    val searchFill = if (dark) Color(0x3D767680) else Color(0x1E767680)
    val searchHint = if (dark) Color(0x99EBEBF5) else Color(0x993C3C43)
    /** Selected chips and links. */
    val accent = storefrontBlue
    /** Thin borders between and around cards. */
    val hairline = if (dark) Color(0x33FFFFFF) else Color(0x1F000000)
}
