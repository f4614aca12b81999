/*
 * Chooses the app's accent color in a fixed priority: a user-selected accent from mobile settings,
 * then the organization primary color provided through a composition local, then a built-in
 * default for dark or light mode. Also blends any color toward white.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

val LocalOrganizationBranding = staticCompositionLocalOf<OrganizationBranding?> { null }

@Composable
fun appBrandAccent(dark: Boolean): Color {
    val mobileSettings = LocalMobileSettings.current
    val selectedAccentId = mobileSettings["appearance_accent"]
    // An accent whose id is "blue" is skipped, so picking it falls through to the organization
    // color.
    return mobileAccents.firstOrNull { it.id == selectedAccentId && it.id != "blue" }
        ?.let { Color(it.color) }
        ?: LocalOrganizationBranding.current?.primary?.let { Color(it) }
        ?: if (dark) Color(0xFF5B7CF0) else Color(0xFF2B54C7)
}

/**
 * Each channel moves toward 1 by the given fraction, so red 0.2 with amount 0.5 becomes 0.6, while
 * alpha is kept.
 */
fun Color.lightenChannels(amount: Float): Color =
    Color(
        red = red + (1f - red) * amount,
        green = green + (1f - green) * amount,
        blue = blue + (1f - blue) * amount,
        alpha = alpha,
    )
