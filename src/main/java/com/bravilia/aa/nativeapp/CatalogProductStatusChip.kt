/*
 * Draws a product's status text as a one-line pill. Its text colour comes from stockStatusColor,
 * given a theme-dependent grey, and its background is that same colour at low alpha.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A product's catalog status as a small pill tinted by the status colour. */
@Composable
internal fun CatalogProductStatusChip(status: String, dark: Boolean) {
    // The grey handed to stockStatusColor is lighter in the dark theme and darker in the light
    // one.
    val tint = stockStatusColor(status, if (dark) Color(0xFFAEAEB2) else Color(0xFF8E8E93))
    // The background alpha is .22 in dark and .14 in light, so the pill is a faint wash of the
    // text colour.
    Text(
        status,
        Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(tint.copy(alpha = if (dark) .22f else .14f))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = tint,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = storefrontFont,
        maxLines = 1,
    )
}
