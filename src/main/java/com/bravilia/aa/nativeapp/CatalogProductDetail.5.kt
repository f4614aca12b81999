package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One identity row — a small accent-tinted glyph tile beside the value. The value wraps up to
 * [maxLines] lines and then ellipsizes.
 */
@Composable
internal fun CatalogIdentityField(
  icon: Char,
  accent: Color,
  value: String,
  ink: Color,
  dark: Boolean,
  modifier: Modifier = Modifier,
  maxLines: Int = 2,
) {
  // Glyph tile and value sit on ONE centered line. The tile has a fixed size, not measured by the
  // glyph, so every row's value lines up regardless of glyph width.
  Row(
    modifier = modifier.padding(bottom = 2.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The tint is stronger on dark backgrounds (0.15 versus 0.08 alpha).
    Box(
      modifier = Modifier
        .size(24.dp)
        .background(accent.copy(alpha = if (dark) 0.15f else 0.08f), RoundedCornerShape(7.dp)),
      contentAlignment = Alignment.Center,
    ) {
      ReportGlyph(icon, accent, 13)
    }
    Text(
      text = value,
      color = ink,
      fontSize = 13.sp,
      fontWeight = FontWeight.Medium,
      letterSpacing = 0.sp,
      lineHeight = 16.sp,
      overflow = TextOverflow.Ellipsis,
      maxLines = maxLines,
    )
  }
}

/**
 * Press-and-hold on a catalog identity line passes [value] to [show]; the same long-click is
 * exposed as a semantics action labelled [label].
 */
@Composable
internal fun Modifier.catalogLookupPress(
  label: String,
  value: String,
  show: (String) -> Unit,
): Modifier {
  // Read through state so the gesture and semantics handlers always call the latest show without
  // restarting the pointerInput block when only the lambda changes.
  val onLookup by rememberUpdatedState(show)
  // Accessibility services get the same lookup as a labelled long-click action, with no touch
  // gesture needed.
  return semantics { onLongClick(label = label) {
    onLookup(value)
    // Returning true reports the action as handled.
    true
  } }.pointerInput(value) {
    // Keyed on value, so a new value restarts gesture detection and the long-press never reports a
    // stale string.
    detectTapGestures(onLongPress = { onLookup(value) })
  }
}
