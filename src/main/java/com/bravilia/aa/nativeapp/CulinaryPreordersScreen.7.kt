/*
 * Draws three small building blocks for preorder screens: a full-width rounded card that can be
 * clickable, a square badge showing a fixed glyph, and a pill with a label and optional icon. The
 * card takes its surface, border and dark flag from PreorderColors. The badge and pill draw a
 * faint background from their single color at low alpha. Glyphs and text are drawn through
 * ReportGlyph and PreorderText.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// Rounded card; the soft drop shadow is only drawn in light mode.
@Composable
fun PreorderPanel(
    colors: PreorderColors,
    tint: Color = Color.Transparent,
    action: (() -> Unit)? = null,
    padding: Dp = 18.7.dp,
    content: @Composable () -> Unit
) {
    // One shape drives the shadow, clip and border, so all three follow the same 22dp corners.
    val shape = RoundedCornerShape(22.dp)
    val shadow = if (colors.dark) {
        Modifier
    } else {
        Modifier.dropShadow(
            shape = shape,
            shadow = Shadow(9.dp, Color.Black.copy(alpha = 0.035f), offset = DpOffset(0.dp, 5.dp))
        )
    }
    // With a null action the card gets no click handling, no button role and no ripple.
    val actionModifier = if (action == null) {
        Modifier
    } else {
        Modifier.clickable(role = Role.Button, onClick = action)
    }
    // The shadow comes before clip so it can draw outside the clipped bounds, the ripple sits
    // inside clip, and padding comes last so the whole card stays tappable; the default
    // transparent tint leaves the plain surface.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(shadow)
            .clip(shape)
            .background(tint.compositeOver(colors.surface))
            .border(0.7.dp, colors.border.copy(alpha = 0.42f), shape)
            .then(actionModifier)
            .padding(padding)
    ) {
        content()
    }
}

@Composable
internal fun PreorderIconBadge(color: Color, size: Int) {
    // Corners are 30% of size and the glyph 51%, rounded; size 40 gives 12dp corners and a 20
    // glyph (40 × 0.51 = 20.4).
    Box(
        modifier = Modifier
            .size(size.dp)
            .background(color.copy(alpha = 0.10f), RoundedCornerShape((size * 0.3f).dp)),
        contentAlignment = Alignment.Center
    ) {
        ReportGlyph(
            symbol = '\uf638',
            color = color,
            size = (size * 0.51f).roundToInt(),
            scaleWithText = false
        )
    }
}

@Composable
internal fun PreorderPill(label: String, color: Color, icon: Char? = null) {
    Row(
        modifier = Modifier
            .background(color.copy(alpha = 0.09f), RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // spacedBy only adds gaps between children that exist, so without an icon there is no
        // leading gap.
        if (icon != null) ReportGlyph(icon, color, 16, scaleWithText = false)
        PreorderText(label, color, 15, 19, weight = FontWeight.SemiBold)
    }
}
