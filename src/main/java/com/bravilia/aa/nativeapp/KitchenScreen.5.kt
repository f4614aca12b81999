/*
 * Provides the shared card styling and a tappable icon button for the kitchen screen. kitchenPanel
 * stacks optional shadows, a rounded clip, a tint composited over the surface color and a thin
 * border. KitchenIcon draws a 44 dp target that swaps its glyph for a spinner and ignores taps
 * while busy.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

fun Modifier.kitchenPanel(
    colors: KitchenColors,
    tint: Color = Color.Transparent,
    highlight: Boolean = false,
): Modifier {
    val shape = RoundedCornerShape(22.dp)
    val border = if (highlight) colors.success.copy(alpha = 0.50f) else colors.border.copy(alpha = 0.42f)
    // Shadows are applied before clip so they can draw outside the rounded shape. The soft drop
    // shadow is added only in light themes, and the success glow only when highlight is set.
    return this
        .let { base -> if (!colors.dark) base.dropShadow(shape, Shadow(18.dp, Color.Black.copy(alpha = 0.035f), offset = DpOffset(0.dp, 5.dp))) else base }
        .let { base -> if (highlight) base.dropShadow(shape, Shadow(14.dp, colors.success.copy(alpha = 0.20f))) else base }
        .clip(shape)
        .background(tint.compositeOver(colors.surface))
        .border(0.7.dp, border, shape)
        .padding(0.7.dp)
}

@Composable
fun KitchenIcon(
    symbol: Char,
    label: String,
    color: Color,
    onClick: () -> Unit,
    busy: Boolean = false,
    iconSize: Int = 22,
) {
    // Disabling clickable while busy keeps onClick from firing again during pending work. The
    // semantics label names the button for screen readers.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(44.dp)
            .semantics { contentDescription = label }
            .clickable(enabled = !busy, role = Role.Button, onClick = onClick),
    ) {
        if (busy) CircularProgressIndicator(modifier = Modifier.size(19.dp), color = color, strokeWidth = 2.dp) else ReportGlyph(symbol, color, iconSize, scaleWithText = false)
    }
}
