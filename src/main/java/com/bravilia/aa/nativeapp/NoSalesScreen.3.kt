/*
 * Shows a timed confirmation card for a no-sales verification result, driven by one progress value
 * from 0 to 1 that sets both the scrim's opacity and the card's scale. A launched effect keyed on
 * the feedback runs the fade-in, hold and fade-out, and only then calls dismiss, so the caller
 * should remove the overlay from that callback. The card shows the feedback's product text and its
 * message resource.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// Verification feedback overlay: a card that fades and scales in, stays for a moment,
// fades out and then calls its dismiss callback. Touches behind it are blocked.
@Composable
private fun NoSalesVerificationFeedbackOverlay(feedback: NoSalesVerificationFeedback, dark: Boolean, dismiss: () -> Unit) {
  // Keyed on feedback, so a new feedback object gets a fresh Animatable starting at 0 instead of
  // continuing from the previous value.
  val progress = remember(feedback) { Animatable(0f) }
  // If feedback changes or the overlay leaves composition, this run is cancelled and its dismiss
  // call never happens. Total visible time is 220 + 1080 + 220 = 1520 ms.
  LaunchedEffect(feedback) {
    progress.animateTo(1f, tween(220, easing = LinearOutSlowInEasing))
    delay(1080)
    progress.animateTo(0f, tween(220, easing = LinearOutSlowInEasing))
    dismiss()
  }
  val green = Color(0xFF22C55E); val cardShape = RoundedCornerShape(24.dp); val iconShape = RoundedCornerShape(16.dp)
  // The alpha layer fades the whole subtree, card included. The pointer loop consumes every change
  // of every event, so touches are blocked even while the overlay is nearly transparent and
  // dismiss has not yet run.
  Box(
    modifier = Modifier.fillMaxSize().graphicsLayer { alpha = progress.value }.background(Color(0x80000000))
      .pointerInput(feedback) { awaitPointerEventScope { while (true) awaitPointerEvent().changes.forEach { it.consume() } } },
    contentAlignment = Alignment.Center,
  ) {
    // Scale goes from 0.88 at progress 0 to 1.0 at progress 1, so progress 0.5 gives 0.94. The
    // layer comes before the shadow and background, so both scale with the content.
    Column(
      modifier = Modifier.padding(horizontal = 48.dp).graphicsLayer { scaleX = 0.88f + 0.12f * progress.value; scaleY = scaleX }
        .dropShadow(cardShape, Shadow(radius = 24.dp, color = green.copy(alpha = .25f), offset = DpOffset(0.dp, 16.dp)))
        .background(if (dark) Color(0xFF1C1C1E) else Color.White, cardShape)
        .padding(horizontal = 28.dp, vertical = 32.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Box(
        Modifier.size(56.dp)
          .dropShadow(iconShape, Shadow(radius = 6.dp, color = green.copy(alpha = .4f), offset = DpOffset(0.dp, 4.dp)))
          .background(Brush.linearGradient(listOf(green, Color(0xFF16A34A))), iconShape),
        Alignment.Center,
      ) { ReportGlyph('\uF8c1', Color.White, 28) }
      // The product text is limited to two lines and ends with an ellipsis when it is longer.
      Text(feedback.product, Modifier.padding(top = 16.dp), color = if (dark) Color.White.copy(alpha = .7f) else Color(0xFF8E8E93), fontSize = 14.sp, fontFamily = storefrontFont, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
      // A polite live region lets accessibility services announce the message when it appears,
      // without interrupting speech already in progress.
      Text(stringResource(feedback.message), Modifier.padding(top = 6.dp).semantics { liveRegion = LiveRegionMode.Polite }, color = if (dark) Color.White else Color(0xFF1C1C1E), fontSize = 22.sp, fontFamily = storefrontFont, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
  }
}
