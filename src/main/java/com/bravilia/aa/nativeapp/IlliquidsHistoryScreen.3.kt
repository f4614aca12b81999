/*
 * Renders one row of a report history list as a rounded, shadowed card: a green-tinted glyph
 * badge, the date label stacked over a count line, and a trailing glyph. The caller passes the
 * date, a ready-made count label, the palette that supplies card, ink and dark-mode colours, and
 * the callback that runs when the card is tapped. Both text lines share one line-height style, and
 * the date label also passes through a custom layout step that trims its measured height.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Used at full strength for the badge glyph and at 12% alpha for the badge fill.
 */
private val historyGreen = Color(0xFF22C55E)

// Tappable card that shows a report date with its count label and glyphs.
@Composable
internal fun HistoryDateCard(
    date: ReportHistoryDate,
    countLabel: String,
    palette: TaskPalette,
    open: () -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    // The count label and the trailing glyph share this colour: opaque gray in dark mode,
    // translucent gray otherwise.
    val secondaryText = if (palette.dark) Color(0xFF8E8E93) else Color(0x4C3C3C43)
    // Fixed mode with Trim.None keeps the full line height on the first and last lines, so each
    // text's box starts at its set line height before any trimming below.
    val lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Proportional,
        trim = LineHeightStyle.Trim.None,
        mode = LineHeightStyle.Mode.Fixed,
    )

    // Modifier order matters: the shadow comes before the clip so it is drawn outside the rounded
    // bounds, the clip comes before the background and clickable so the fill and ripple follow the
    // corners, and the padding comes last so the whole card, padding included, reacts to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .dropShadow(
                shape,
                Shadow(
                    radius = 10.dp,
                    color = Color.Black.copy(alpha = 0.04f),
                    offset = DpOffset(0.dp, 2.dp),
                ),
            )
            .clip(shape)
            .background(palette.card)
            .clickable(role = Role.Button, onClick = open)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(historyGreen.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            ReportGlyph('\uf639', historyGreen, 18)
        }

        // The 1f weight gives this column all the width the badge and trailing glyph leave, which
        // pushes the trailing glyph to the end of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The style's line height and the trim step both read this value, so changing it
            // changes both.
            val labelLineHeight = 24.15.sp
            BasicText(
                text = date.label,
                // Trims the surplus line height (at most 4.2sp) and shifts the text up by about two thirds of it.
                modifier = Modifier.layout(
                    remember<MeasureScope.(Measurable, Constraints) -> MeasureResult> {
                        { measurable, constraints ->
                            val placeable = measurable.measure(constraints)
                            // For example, a measured height of 68px against a 63px line gives a
                            // trim of 5, unless 4.2sp rounds to fewer pixels. If the text is no
                            // taller than one line, the trim is 0.
                            val trim = (placeable.height - labelLineHeight.roundToPx())
                                .coerceIn(0, 4.2.sp.roundToPx())
                            layout(placeable.width, placeable.height - trim) {
                                // With a trim of 5, the offset is -(11)/3 = -3px. With a trim of
                                // 0, it is -(1)/3 = 0, so the text is not moved.
                                placeable.placeRelative(0, -(trim * 2 + 1) / 3)
                            }
                        }
                    }
                ),
                style = TextStyle(
                    color = palette.ink,
                    fontSize = 23.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = storefrontFont,
                    letterSpacing = -(0.4.sp),
                    lineHeight = labelLineHeight,
                    lineHeightStyle = lineHeightStyle,
                ),
            )
            BasicText(
                text = countLabel,
                style = TextStyle(
                    color = secondaryText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = storefrontFont,
                    lineHeight = 18.85.sp,
                    lineHeightStyle = lineHeightStyle,
                ),
            )
        }

        // The trailing glyph is drawn in the secondary colour and does not depend on the date.
        ReportGlyph('\uf3d3', secondaryText, 16)
    }
}
