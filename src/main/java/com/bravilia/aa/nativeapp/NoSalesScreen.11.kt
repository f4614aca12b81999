/*
 * Renders the empty state shown when there are no sales positions to list, in a layout that adapts
 * to the theme and to whether a filter or search is active. Two flags, filtered and searching,
 * pick the tile glyph, the main text and the optional second line, with filtered taking
 * precedence. The colours are chosen once from the dark-theme check and reused by the tile and
 * both text lines.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Empty-state block with an icon tile, a main message and an optional secondary
// message chosen by the filter and search state.
@Composable
internal fun NoSalesEmptyPositions(
  filtered: Boolean,
  searching: Boolean,
) {
  // Each colour below switches on this flag, so the tile and text stay consistent with one theme
  // read.
  val isDark = artDarkTheme()
  val title = if (isDark) Color(0xFFAEAEB2) else Color(0x993C3C43)
  val subtle = if (isDark) Color(0xFF8E8E93) else Color(0x4C3C3C43)
  val tileFill = if (isDark) Color(0xFF1C1C1E) else Color.White
  val shape = RoundedCornerShape(18.dp)
  // Filtered wins when both flags are true. For example, filtered=false with searching=true gives
  // picking_no_results, and both false gives null.
  val messageRes = when {
    filtered -> R.string.no_sales_filter_empty
    searching -> R.string.picking_no_results
    else -> null
  }
  Column(
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // The shadow is applied before the background and uses the same rounded shape. Its alpha is
    // higher in dark theme (0.30 versus 0.06).
    Box(
      modifier =
        Modifier
          .size(64.dp)
          .dropShadow(
            shape = shape,
            shadow =
              Shadow(
                radius = 16.dp,
                color = Color.Black.copy(alpha = if (isDark) 0.30f else 0.06f),
                offset = DpOffset(x = 0.dp, y = 4.dp),
              ),
          ).background(color = tileFill, shape = shape),
      contentAlignment = Alignment.Center,
    ) {
      // Only filtered changes the glyph, so a search alone shows the same symbol as the plain
      // empty case.
      ReportGlyph(
        symbol = if (filtered) '\uf6e2' else '\uf61b',
        color = subtle,
        size = 28,
      )
    }
    // Any active filter or search shows the empty-positions text; with neither active, the generic
    // no_data text appears.
    Text(
      if (filtered || searching) stringResource(R.string.no_sales_empty_positions) else stringResource(R.string.no_data),
      color = title,
      fontSize = 17.sp,
      fontWeight = FontWeight.SemiBold,
      fontFamily = storefrontFont,
      modifier = Modifier.padding(top = 16.dp),
      textAlign = TextAlign.Center,
      lineHeight = 21.sp,
    )
    // The second line appears only when the when-block picked a resource; without a filter or
    // search it is omitted.
    if (messageRes != null) {
      Text(
        stringResource(messageRes),
        modifier = Modifier.padding(top = 6.dp),
        color = subtle,
        fontSize = 14.sp,
        fontFamily = storefrontFont,
        textAlign = TextAlign.Center,
        lineHeight = 18.sp,
      )
    }
  }
}
