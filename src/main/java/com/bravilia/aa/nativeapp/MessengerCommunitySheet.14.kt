package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val communityOrange = Color(0xFFF97316)
private val communityGradient = Brush.linearGradient(listOf(communityOrange, Color(0xFFFB923C)))

@Composable
private fun CommunityFooter(
  label: Int,
  palette: TaskPalette,
  enabled: Boolean,
  dismissible: Boolean,
  close: () -> Unit,
  creating: Boolean,
  save: () -> Unit,
) {
  Row(
    Modifier
      .fillMaxWidth()
      .padding(start = 16.dp, top = if (creating) 8.dp else 16.dp, end = 16.dp, bottom = 12.dp),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // Cancel depends on dismissible, not enabled, so it can stay usable while saving is blocked.
    CommunityButton(
      label = R.string.cancel,
      modifier = Modifier.weight(1f),
      fill = palette.communityField,
      color = palette.muted,
      enabled = dismissible,
      height = 49.dp,
      fontSize = 15,
      click = close,
    )
    CommunityButton(
      label = label,
      modifier = Modifier.weight(1f),
      fill = communityOrange,
      color = Color.White,
      enabled = enabled,
      gradient = communityGradient,
      height = 49.dp,
      fontSize = 15,
      click = save,
    )
  }
}

@Composable
private fun CommunityButton(
  @StringRes label: Int,
  modifier: Modifier,
  fill: Color,
  color: Color,
  enabled: Boolean,
  gradient: Brush? = null,
  height: Dp = 44.dp,
  glyph: Char? = null,
  glyphSize: Int = 14,
  fontSize: Int = 14,
  radius: Dp = 12.dp,
  click: () -> Unit,
) {
  // Clip comes before background and clickable so both the fill and the press ripple follow the
  // rounded corners. Padding comes last so the touch area includes it.
  Row(
    modifier
      .heightIn(min = height)
      .clip(RoundedCornerShape(radius))
      .then(
        if (gradient == null || !enabled) {
          // Multiplying keeps any alpha the fill already has: a fill at 0.8 alpha draws at 0.36
          // when disabled.
          Modifier.background(fill.copy(alpha = fill.alpha * if (enabled) 1f else .45f))
        } else {
          Modifier.background(gradient)
        },
      )
      .clickable(enabled = enabled, role = Role.Button, onClick = click)
      .padding(horizontal = 12.dp),
    horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    if (glyph != null) {
      ReportGlyph(glyph, color, glyphSize)
    }
    Text(
      stringResource(label),
      color = color,
      fontSize = fontSize.sp,
      lineHeight = (fontSize + 4).sp,
      fontWeight = FontWeight.SemiBold,
    )
  }
}
