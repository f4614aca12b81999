package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file is an excerpt of the CulinaryOverviewScreen top-level declarations. It shows the
// CulinaryDateStrip composable, a row with previous and next day buttons and the date label.
// Members used here, declared in other parts:
//   private fun dateStripDayClick(day: String, context: Context, pick: (String) -> Unit, earliest: String, latest: String): Unit
@Composable
private fun CulinaryDateStrip(
    day: String,
    today: String,
    earliest: String,
    latest: String,
    previous: String?,
    following: String?,
    busy: Boolean,
    accent: Color,
    dark: Boolean,
    pick: (String) -> Unit,
) {
    val context = LocalContext.current
    // Reverses the dash-separated parts and joins them with dots, so a value a-b-c is shown as
    // c.b.a.
    val month = day.split('-').asReversed().joinToString(".")
    // Only today uses the accent; other days get a fixed colour chosen for the dark or light
    // theme.
    val dayColor = if (day == today) accent else Color(if (dark) 0xFFFFBB5C else 0xFF9C4B0B)
    Row(
        modifier = Modifier
            .padding(horizontal = 12.dp)
            .widthIn(max = 310.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Read here because stringResource is composable and cannot be called inside the semantics
        // lambda.
        val previousLabel = stringResource(R.string.culinary_previous_day)
        Box(
            modifier = Modifier
                .size(44.dp)
                .semantics { contentDescription = previousLabel }
                .clickable(enabled = previous != null, role = Role.Button) {
                    // The click is already disabled when previous is null; the let only keeps pick
                    // from ever getting null.
                    previous?.let(pick)
                },
            contentAlignment = Alignment.Center,
        ) {
            // Dimmed to 40% alpha when there is no previous day, matching the disabled click.
            ReportGlyph(
                symbol = '\uF3D2',
                color = accent.copy(alpha = if (previous != null) 1f else 0.4f),
                size = 24,
            )
        }
        // fill = false lets the label take only the space it needs between the two fixed 44dp
        // buttons.
        Row(
            modifier = Modifier
                .weight(weight = 1f, fill = false)
                .clip(shape = RoundedCornerShape(size = 10.dp))
                .background(color = dayColor.copy(alpha = 0.09f))
                .clickable(enabled = !busy, role = Role.Button) {
                    // Not reachable while busy, since the click is disabled then.
                    dateStripDayClick(
                        day = day,
                        context = context,
                        pick = pick,
                        earliest = earliest,
                        latest = latest,
                    )
                }
                .padding(horizontal = 10.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ReportGlyph(symbol = '\uF5B0', color = dayColor, size = 16)
            // Stays on one line by shrinking from 24sp down to no less than 10sp in 0.25sp steps
            // when space is tight.
            BasicText(
                text = month,
                maxLines = 1,
                style = TextStyle(
                    color = dayColor,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = storefrontFont,
                    lineHeight = 27.sp,
                ),
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 10.sp,
                    maxFontSize = 24.sp,
                    stepSize = 0.25.sp,
                ),
            )
        }
        val nextLabel = stringResource(R.string.culinary_next_day)
        Box(
            modifier = Modifier
                .size(44.dp)
                .semantics { contentDescription = nextLabel }
                .clickable(enabled = following != null, role = Role.Button) {
                    following?.let(pick)
                },
            contentAlignment = Alignment.Center,
        ) {
            // Dimmed to 40% alpha when there is no following day, matching the disabled click.
            ReportGlyph(
                symbol = '\uF3D3',
                color = accent.copy(alpha = if (following != null) 1f else 0.4f),
                size = 24,
            )
        }
    }
}
