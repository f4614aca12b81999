package com.bravilia.aa.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal data class SettingsColors private constructor(
    val dark: Boolean,
    val accent: Color,
) {
    /**
     * In dark mode background and surface share one value. Only light mode sets them apart.
     */
    val background = if (dark) Color(0xFF1C1C1E) else Color(0xFFF2F2F7)
    val surface = if (dark) Color(0xFF1C1C1E) else Color.White
    val text = if (dark) Color(0xFFF2F2F7) else Color.Black
    val muted = Color(if (dark) 0xFFAEAEB2 else 0x993C3C43)
    val border = Color(if (dark) 0xFF38383A else 0xFFE5E5EA)
    val search = Color(if (dark) 0xFF2C2C2E else 0xFFE4E4E9)

    companion object {
        /** The colors of the current theme, with the accent chosen in Settings (blue when none is). */
        @Composable
        fun current(): SettingsColors {
            val dark = artDarkTheme()
            val accent = mobileAccents.firstOrNull { it.id == LocalMobileSettings.current["appearance_accent"] } ?: mobileAccents.first()
            return SettingsColors(dark, Color(if (dark) accent.darkColor else accent.color))
        }
    }
}
