/*
 * Draws a fixed list of placeholder cards whose blocks share one shimmer animation.
 * CatalogLoadingCards picks light or dark colors and creates a single 0-to-1 phase value, or none
 * when system animators are off. It passes a lambda reading that phase to every block's
 * loadingFill. loadingFill calls the lambda while drawing and paints either a flat base rect or a
 * gradient band offset by the phase, so each frame redraws the blocks without rebuilding the card
 * layout.
 */
package com.bravilia.aa.nativeapp

import android.animation.ValueAnimator
import android.os.Build
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Shimmer card placeholders shown on the catalog screen while its data loads.
@Composable
internal fun CatalogLoadingCards(dark: Boolean) {
    // Accessibility: announce the list as a whole, not each decorative
    // block individually.
    val desc = stringResource(R.string.catalog_no_data_hint)
    // base is the resting fill of every block and highlight is the lighter center of the moving
    // band; both follow the dark flag.
    val base = if (dark) Color(0xFF2C2C2E) else Color(0xFFE5E5EA)
    val highlight = Color(if (dark) 0xFF3A3A3C else 0xFFF2F2F7)
    // When the system has animations disabled there is no phase and the
    // placeholders are drawn as flat blocks. `areAnimatorsEnabled()` exists
    // only from Android 8.0 (API 26), so older versions always animate.
    val phase: State<Float>? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) {
            // With no state to read, every loadingFill lambda returns null and each block is
            // painted in base alone.
            null
        } else {
            val transition = rememberInfiniteTransition(label = "catalog loading")
            // The phase climbs linearly from 0 to 1 over 1200 ms, then restarts at 0, so the band
            // starts again from the left on each cycle.
            transition.animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(1_200, easing = LinearEasing)),
                label = "shimmer phase",
            )
        }
    // The card background and its 1dp outline share this shape, so the border follows the filled
    // area.
    val shape = RoundedCornerShape(16.dp)
    val card = if (dark) Color(0xFF1C1C1E) else Color.White
    val outline = if (dark) Color(0xFF38383A) else Color(0xFFE5E5EA)
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .semantics { contentDescription = desc },
        contentPadding = PaddingValues(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Eight identical cards are shown whatever the screen height; the item index is unused.
        items(8) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(card, shape)
                    .border(1.dp, outline, shape)
                    .padding(12.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Weighted column so the text bars get the width left
                    // over by the badge.
                    Column(modifier = Modifier.weight(1f)) {
                        // The clip comes first in each bar chain, so the gradient that loadingFill
                        // draws later stays inside the rounded corners.
                        val bar = Modifier.clip(RoundedCornerShape(4.dp))
                        Box(
                            modifier = bar
                                .fillMaxWidth()
                                .height(14.dp)
                                .loadingFill(base, highlight) { phase?.value },
                        )
                        Spacer(Modifier.height(6.dp))
                        Box(
                            modifier = bar
                                .width(180.dp)
                                .height(14.dp)
                                .loadingFill(base, highlight) { phase?.value },
                        )
                        Spacer(Modifier.height(8.dp))
                        Box(
                            modifier = bar
                                .width(120.dp)
                                .height(11.dp)
                                .loadingFill(base, highlight) { phase?.value },
                        )
                    }
                    // This fixed-size block sits to the right of the weighted text column, which
                    // shrinks around it.
                    Box(
                        modifier = Modifier
                            .size(54.dp, 28.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .loadingFill(base, highlight) { phase?.value },
                    )
                }
                Spacer(Modifier.height(10.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    repeat(3) {
                        Box(
                            modifier = Modifier
                                .size(64.dp, 24.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .loadingFill(base, highlight) { phase?.value },
                        )
                    }
                }
            }
        }
    }
}

// Fills a placeholder with a moving highlight band rather than a flat
// solid block. `phase` (0..1) shifts the gradient's start across the shape
// so the band sweeps left to right; without a phase the block is drawn in
// the flat base color.
fun Modifier.loadingFill(
    base: Color,
    highlight: Color,
    phase: () -> Float?,
): Modifier = drawBehind {
    // Calling the lambda here, inside drawBehind, makes the state read part of drawing only.
    val fraction = phase()
    val width = size.width
    // A null fraction means the animation is off, and a zero width leaves no room for a band, so
    // both cases fall back to a solid base rect.
    if (fraction == null || width <= 0f) {
        drawRect(color = base)
        return@drawBehind
    }
    // For a 200px block at fraction 0, the band spans 0..100px with the highlight at 50px. At 0.5
    // it spans 100..200px. At 1 it spans 200..300px, wholly past the right edge, so only base
    // shows. Each block uses its own width, so a narrow block's band moves fewer pixels per cycle.
    val sweep = fraction * width
    val end = sweep + width / 2
    // horizontalGradient clamps by default, so pixels outside startX..endX take the end color,
    // base, and only the half-width span between them shows the highlight.
    drawRect(
        brush = Brush.horizontalGradient(
            colors = listOf(base, highlight, base),
            startX = sweep,
            endX = end,
        ),
    )
}
