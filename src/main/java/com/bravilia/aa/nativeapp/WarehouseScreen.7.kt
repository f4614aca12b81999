/*
 * Draws a rounded, tappable picking card in one of two variants chosen by `collect`: an orange,
 * success-glyph card with glyph and text side by side, or a blue, offline-glyph card with glyph
 * above centred text. The `selected` and `enabled` flags together pick the ink, shadow, gradient,
 * border and click behaviour. The text block is built once and placed into whichever layout the
 * variant uses. Size and placement come from the caller's modifier.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val pickingOrange = Color(0xFFEF861C)
private val pickingBlue = Color(0xFF007AFF)

@Composable
private fun PickingAction(
    collect: Boolean,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val out = ArtTheme.outline()
    val main = if (collect) "ДОБАВИЛИ!" else "НЕ ДОБАВИЛИ"
    val sub = if (collect) "Собрал" else "Показать позже"
    val collor = if (collect) ENERGY_ORANGE else ELECTRIC_BLUE
    val art = if (collect) ArtGlyphs.SUCCESS else ArtGlyphs.OFFLINE
    // Order matters: disabled is checked before selected, so a card that is selected but disabled
    // still draws in `w35` rather than the accent colour `collor`.
    val ink = when {
        !enabled -> ArtTheme.w35()
        selected -> collor
        else -> ArtTheme.op()
    }
    // `clickable` sits before `padding`, so the touch area includes the padded margin. Because it
    // is added only when `enabled`, a disabled card ignores taps entirely.
    Box(
        modifier = modifier.heightIn(min = 50.dp)
            .offsetShadow(
                offset = (-3).dp,
                radius = 20.dp,
                color = if (selected) collor.copy(alpha = 0.3f) else out.copy(alpha = 0.42f),
                cornerRadius = 20.dp,
            )
            .then(if (selected) Modifier.vivid(20.dp, 14.dp) else Modifier)
            .background(
                Brush.verticalGradient(
                    listOf(
                        when {
                            // The gradient fades from this top colour to transparent. Disabled
                            // again wins over selected, so a disabled card gets the surface tint
                            // even when selected.
                            !enabled -> ArtTheme.surface()
                            selected -> collor.copy(alpha = 0.22f)
                            else -> Color.Transparent
                        },
                        Color.Transparent,
                    )
                ),
                RoundedCornerShape(20.dp),
            )
            .border(1.dp, if (selected) collor.copy(alpha = 0.58f) else out.copy(alpha = 0.78f), RoundedCornerShape(20.dp))
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        // Held as a lambda so the same two texts can go into either the `Row` or the `Column`
        // below. Both texts are start-aligned for the collect variant and centred otherwise.
        val textBlock: @Composable () -> Unit = {
            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = if (collect) Alignment.Start else Alignment.CenterHorizontally,
            ) {
                Text(
                    main,
                    color = ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = if (collect) TextAlign.Start else TextAlign.Center,
                )
                // Helper text is kept to a single line.
                Text(
                    sub,
                    color = if (enabled) ArtTheme.w65() else ArtTheme.w35(),
                    fontSize = 11.sp,
                    textAlign = if (collect) TextAlign.Start else TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The collect variant places the glyph left of the text with an 8 dp gap. The other
        // variant stacks the glyph above the text with a 5 dp spacer.
        if (collect) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The glyph shares `ink` with the main label, so it dims or takes the accent in
                // step with it.
                ArtGlyph(art, ink, 14)
                textBlock()
            }
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                ArtGlyph(art, ink, 14)
                Spacer(Modifier.height(5.dp))
                textBlock()
            }
        }
    }
}
