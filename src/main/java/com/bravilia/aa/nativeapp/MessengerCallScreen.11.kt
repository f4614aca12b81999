/*
 * Draws a round, tappable call control: a circle filled with the given brush and holding a white
 * glyph, stacked above a caption string. The stage flag switches to tighter caption typography,
 * wider spacing and different icon-size steps. Disabling the control blocks clicks, replaces the
 * fill with a muted gray and dims both glyph and caption.
 */
package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fill shown instead of the caller's brush whenever the control is disabled.
 */
private val callMuted = Color(0xFF3A3A3C)

@Composable
private fun CallControl(
    @StringRes labelRes: Int,
    glyph: Char,
    fill: Brush,
    enabled: Boolean = true,
    size: Dp = 48.dp,
    selected: Boolean = false,
    stage: Boolean = false,
    @StringRes captionRes: Int = labelRes,
    action: () -> Unit,
) {
    val label = stringResource(labelRes)
    Column(
        Modifier
            .semantics {
                // Exposes the selected state to accessibility services.
                this.selected = selected
                // Set only when the caption comes from a different resource than the label, so
                // screen readers also get the label, not just the caption text.
                if (captionRes != labelRes) contentDescription = label
            }
            .clickable(enabled = enabled, role = Role.Button, onClick = action),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(if (stage) 6.dp else 5.dp),
    ) {
        Box(
            Modifier
                .size(size)
                .clip(CircleShape)
                .background(if (enabled) fill else SolidColor(callMuted)),
            contentAlignment = Alignment.Center,
        ) {
            // Glyph size passed to ReportGlyph, stepping up at a size threshold: a stage control
            // at 62.dp gets 24, at the default 48.dp gets 20; a non-stage control at 58.dp or more
            // gets 25, otherwise 21.
            val compactIcon = if (stage) {
                if (size >= 62.dp) 24 else 20
            } else {
                if (size >= 58.dp) 25 else 21
            }
            ReportGlyph(glyph, Color.White.copy(alpha = if (enabled) 1f else .45f), compactIcon)
        }
        Text(
            stringResource(captionRes),
            color = Color.White.copy(alpha = if (enabled) if (stage) .7f else .9f else .45f),
            fontSize = if (stage) 10.sp else 11.sp,
            fontWeight = if (stage) FontWeight.SemiBold else FontWeight.Normal,
            fontFamily = storefrontFont,
            letterSpacing = if (stage) 0.sp else TextUnit.Unspecified,
            lineHeight = if (stage) 12.sp else TextUnit.Unspecified,
        )
    }
}
