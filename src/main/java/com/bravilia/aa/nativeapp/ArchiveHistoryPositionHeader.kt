/*
 * Draws the top row of a screen: a back tap target, a title with a date below it, an optional
 * count badge and a home action, laid out left to right. Every color depends on the palette's dark
 * flag. The accent for the back glyph is taken from mobile settings first, then from organization
 * branding, then from a built-in fallback. No state is held, and taps simply call the back and
 * home callbacks passed in.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Header row with a back button, a title and date label, an optional count
 * badge and a home action.
 */
@Composable
internal fun ArchiveHistoryPositionHeader(
  title: String,
  dateLabel: String,
  count: String?,
  palette: TaskPalette,
  back: () -> Unit,
  home: () -> Unit,
) {
  val dark = palette.dark
  val backDescription = stringResource(R.string.back)
  val badgeColor = Color(0xFF3B82F6)
  // The fallback is used only when neither the settings nor the branding supply an accent.
  val fallbackAccent = Color(if (dark) 0xFF5B7CF0 else 0xFF2B54C7)
  // The default "blue" accent defers to the organization's branding.
  val mobileAccent = mobileAccents.firstOrNull { accent ->
    accent.id == LocalMobileSettings.current["appearance_accent"] && accent.id != "blue"
  }?.color?.let(::Color)
  // Order of precedence: a matching settings accent other than "blue", then the branding primary
  // color, then the fallback. For example, when the setting is "blue", mobileAccent is null, so
  // the branding color wins if one exists.
  val accent = mobileAccent ?: LocalOrganizationBranding.current?.primary?.let(::Color) ?: fallbackAccent
  val ink = palette.ink
  val muted = palette.muted
  // A faint overlay, white on dark and black on light, so the back square stands out against
  // either background.
  val backSurface = (if (dark) Color.White else Color.Black).copy(alpha = if (dark) 0.07f else 0.05f)
  val badgeFill = badgeColor.copy(alpha = 0.10f)
  val homeGradient = if (dark) listOf(Color(0xFF6366F1), Color(0xFF818CF8)) else listOf(Color(0xFF4A90D9), Color(0xFF60A5FA))
  val homeShadow = Color(0xFF6366F1).copy(alpha = if (dark) 0.40f else 0.25f)
  Row(
    Modifier
      .fillMaxWidth()
      .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The box shows only a glyph, so the semantics modifier gives screen readers the localized
    // back label for the button.
    Box(
      Modifier
        .size(34.dp)
        .clip(RoundedCornerShape(10.dp))
        .background(backSurface)
        .semantics { contentDescription = backDescription }
        .clickable(role = Role.Button, onClick = back),
      contentAlignment = Alignment.Center,
    ) {
      ReportGlyph('\uf3cf', accent, 17)
    }
    Spacer(Modifier.width(12.dp))
    // weight(1f) lets the column take all the leftover width, which pushes the badge and home
    // action to the end. Long titles wrap to two lines and then end in an ellipsis.
    Column(
      Modifier.weight(1f),
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        text = title,
        color = ink,
        fontSize = 16.sp,
        lineHeight = 20.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = storefrontFont,
        letterSpacing = 0.sp,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
      )
      Text(
        text = dateLabel,
        color = muted,
        fontSize = 13.sp,
        lineHeight = 16.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = storefrontFont,
        letterSpacing = 0.sp,
      )
    }
    // When count is null, no badge is drawn and the home action moves up next to the text column.
    if (count != null) {
      Text(
        text = count,
        color = badgeColor,
        fontSize = 16.sp,
        lineHeight = 20.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = storefrontFont,
        letterSpacing = 0.sp,
        modifier = Modifier
          .background(badgeFill, RoundedCornerShape(8.dp))
          .padding(horizontal = 8.dp, vertical = 4.dp),
      )
    }
    Spacer(Modifier.width(6.dp))
    // The home action gets a white glyph and, like the back square, a gradient and shadow that
    // follow the dark flag.
    HeaderAction('\uf6ca', 16, stringResource(R.string.go_home), Color.White, homeGradient, homeShadow, home)
  }
}
