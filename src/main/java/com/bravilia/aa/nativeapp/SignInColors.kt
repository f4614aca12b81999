package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.Color

internal class SignInColors(dark: Boolean, branding: OrganizationBranding?) {
    /**
     * Dark mode always uses black and ignores branding. Light mode uses the fixed default only
     * when branding gives no background.
     */
    val background = if (dark) Color.Black else branding?.background?.let(::Color) ?: Color(0xFFF2F2F7)
    val card = if (dark) Color(0xFF1C1C1E) else Color.White
    val field = if (dark) Color(0xFF2C2C2E) else Color(0xFFF2F2F7)
    val ink = if (dark) Color(0xFFF2F2F7) else Color.Black
    val secondary = Color(if (dark) 0xFFAEAEB2 else 0x993C3C43)
    val tertiary = if (dark) Color(0xFF8E8E93) else Color(0x4D3C3C43)
    val placeholder = Color(if (dark) 0x4CEBEBF5 else 0x4C3C3C43)
    val shadow = Color.Black.copy(alpha = if (dark) 0.4f else 0.06f)
}
