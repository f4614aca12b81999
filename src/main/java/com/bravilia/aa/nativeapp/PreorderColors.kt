/*
 * Builds a light or dark colour palette around one accent colour. culinaryAdminColors takes its
 * base colour from the mobile accent setting, then the organization branding, then a built-in
 * blue. It darkens that base into a deep action colour and, in dark mode, lightens the accent
 * instead. PreorderColors adds fixed neutral, warning and error colours chosen by the dark flag.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

class PreorderColors internal constructor(
    val dark: Boolean,
    val accent: Color,
    val action: Color,
) {
    val background = if (dark) Color(0xFF1C1C1E) else Color(0xFFF2F2F7)
    val surface = if (dark) Color(0xFF2C2C2E) else Color.White
    val title = if (dark) Color(0xFFF2F2F7) else Color.Black
    val secondary = Color(if (dark) 0xFFAEAEB2 else 0x993C3C43)
    val border = Color(if (dark) 0xFF3A3A3C else 0xFFD1D1D6)
    val warning = Color(if (dark) 0xFFFFBB5C else 0xFF9C4B0B)
    val error = Color(if (dark) 0xFFFF827B else 0xFFBC2925)
    val calendarAccent = if (dark) Color(0xFF9DB0F6) else accent

    /**
     * Uses the accent when the day string equals today; any other day gets the warning colour.
     */
    fun date(day: String, today: String) = if (day == today) accent else warning
}

@Composable
fun culinaryAdminColors(): PreorderColors {
    val dark = artDarkTheme()
    val accentId = LocalMobileSettings.current["appearance_accent"]
    // An accent id of "blue" is skipped, so branding or the built-in default supplies the colour
    // instead.
    val base = mobileAccents.firstOrNull { it.id == accentId && it.id != "blue" }?.let { Color(it.color) }
        ?: LocalOrganizationBranding.current?.primary?.let { Color(it) }
        ?: Color(if (dark) 0xFF5B7CF0 else 0xFF2B54C7)

    // Moves each channel 12% of the way towards the target value.
    fun mix(color: Color, target: Float): Color = Color(
        color.red + (target - color.red) * 0.12f,
        color.green + (target - color.green) * 0.12f,
        color.blue + (target - color.blue) * 0.12f
    )

    var deep = base
    // Each mix step moves every channel 12% towards black until luminance is at most 0.14. The
    // result is the action colour in both themes.
    while (deep.luminance() > 0.14f) deep = mix(deep, 0f)
    // Light mode uses the darkened colour as its accent. Dark mode starts from the base and
    // lightens it towards white until luminance reaches at least 0.42.
    var accent = if (dark) base else deep
    if (dark) {
        while (accent.luminance() < 0.42f) accent = mix(accent, 1f)
    }
    return PreorderColors(dark, accent, deep)
}
