/*
 * Draws four placeholder note cards with a moving shimmer while notes load. Colors follow the
 * palette's dark flag. The shimmer runs only when the mobile settings don't ask for reduced motion
 * and system animators are on. Each card owns its own infinite transition, so cards animate out of
 * step, and every grey block in a card reads that one progress value through a local shimmer
 * modifier.
 */
package com.bravilia.aa.nativeapp

import android.animation.ValueAnimator
import android.os.Build
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun NotesLoadingCards(palette: TaskPalette) {
    val loadingDescription = stringResource(R.string.notes_loading)
    val base = Color(if (palette.dark) 0xFF2C2C2E else 0xFFE5E7EB)
    val bright = Color(if (palette.dark) 0xFF3A3A3C else 0xFFF3F4F6)
    // Comparing with true means a missing key, a null or a non-Boolean value all leave motion on.
    val motionReduce = LocalMobileSettings.current["motion_reduce"] == true
    // areAnimatorsEnabled exists only from API 26, so older devices count as enabled. It returns
    // false when the system animator duration scale is turned off. When this is false, progress is
    // null and no transition is created.
    val enabled = !motionReduce && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled())

    // The content description sits on the whole list, giving it one spoken loading label.
    LazyColumn(Modifier.fillMaxWidth().semantics { contentDescription = loadingDescription }, contentPadding = PaddingValues(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        items(4) { index ->
            // Each card's shimmer starts 120 ms after the previous one.
            val progress = if (enabled) {
                // The transition is created inside the item, so each card gets its own. The start
                // offset only delays the first cycle. Because all cards share the 1400 ms period,
                // card 3 stays 360 ms behind card 0 from then on.
                rememberInfiniteTransition(label = "note loading").animateFloat(
                    initialValue = 0f,
                    targetValue = 1f,
                    animationSpec = infiniteRepeatable(tween(1400, easing = LinearEasing), initialStartOffset = StartOffset(index * 120)),
                    label = "note shimmer"
                )
            } else null

            // Defined locally so every block shares this card's progress and colors. Clipping
            // first keeps the fill inside the rounded shape. Progress is passed as a lambda, so
            // its value is read wherever loadingFill invokes it rather than when the card
            // composes.
            fun Modifier.shimmer(corner: Int) =
                clip(RoundedCornerShape(corner.dp)).loadingFill(base, bright) { progress?.value }

            Column(Modifier.fillMaxWidth().background(palette.card, RoundedCornerShape(18.dp)).padding(14.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(38.dp).shimmer(12))
                    Spacer(Modifier.width(11.dp))
                    // weight(1f) gives this column the leftover width, which pushes the 40 dp
                    // block to the row's end.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Box(Modifier.size(120.dp, 14.dp).shimmer(6))
                        Box(Modifier.size(80.dp, 10.dp).shimmer(4))
                    }
                    Box(Modifier.size(40.dp, 12.dp).shimmer(4))
                }
                Spacer(Modifier.height(12.dp))
                Box(Modifier.fillMaxWidth().height(30.dp).shimmer(10))
                Spacer(Modifier.height(8.dp))
                Box(Modifier.size(200.dp, 14.dp).shimmer(6))
                Spacer(Modifier.height(10.dp))
                // Two short blocks at the card's foot, 6 dp apart and aligned to their tops.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    Box(Modifier.size(60.dp, 22.dp).shimmer(8))
                    Box(Modifier.size(40.dp, 22.dp).shimmer(8))
                }
            }
        }
    }
}
