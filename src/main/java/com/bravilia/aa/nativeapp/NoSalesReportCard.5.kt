/*
 * Turns a horizontal drag on a card into one navigation call and draws a translucent gradient hint
 * that grows as the finger moves. One remembered drag total is written by the gesture handlers and
 * read by the draw step, so each drag event redraws the hint. The total is reset when a drag
 * starts, ends or is cancelled, and the target is chosen only when the drag ends.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.abs

// Swipe-to-open modifier for a report card: a horizontal drag past 80dp calls
// navigate(false) for a left swipe and, when allowSubgroup is set, navigate(true)
// for a right swipe. A fading hint is drawn while dragging, and both targets are
// also offered as accessibility actions.
@Composable
internal fun Modifier.reportCardSwipe(
    navigate: ((subgroup: Boolean) -> Unit)?,
    allowSubgroup: Boolean = true,
): Modifier {
    if (navigate == null) return this
    // Read through updated state so that the gesture block, which restarts only when allowSubgroup
    // changes, still calls the latest navigate lambda.
    val open by rememberUpdatedState(navigate)
    // Signed running total of horizontal movement in pixels, where a negative value means
    // leftward; both the gesture handlers and the draw step use it.
    var dragged by remember { mutableFloatStateOf(0f) }
    val productLabel = stringResource(R.string.no_sales_catalog_product)
    val subgroupLabel = stringResource(R.string.no_sales_catalog_subgroup)
    return this
        .pointerInput(allowSubgroup) {
            val thresholdPx = 80.dp.toPx()
            detectHorizontalDragGestures(
                onDragStart = { dragged = 0f },
                onDragEnd = {
                    val offset = dragged
                    dragged = 0f
                    val shouldOpenSubgroup = offset < -thresholdPx ||
                        (allowSubgroup && offset > thresholdPx)
                    if (shouldOpenSubgroup) {
                        // Passes true only for a rightward drag. For example, at density 2 the
                        // threshold is 160px, so an offset of -200px opens with false, while
                        // +100px opens nothing.
                        open(offset > 0f)
                    }
                },
                onDragCancel = { dragged = 0f },
                onHorizontalDrag = { change, amount ->
                    change.consume()
                    dragged = dragged + amount
                },
            )
        }
        .drawWithContent {
            drawContent()
            val thresholdPx = 80.dp.toPx()
            // Fraction of the 80dp threshold covered, capped at 1: a 40dp drag gives 0.5.
            val progress = (abs(dragged) / thresholdPx).coerceAtMost(1f)
            // When allowSubgroup is off, a rightward drag draws no hint, matching the gesture
            // handler, which would not fire.
            if (progress > 0f && (allowSubgroup || dragged < 0f)) {
                // The hint grows to at most 120dp and is never wider than the card. At progress
                // 0.5 it is 60dp wide, with gradient alphas 0.225 and 0.075.
                val revealWidth = (progress * 120.dp.toPx()).coerceAtMost(size.width)
                val isSubgroup = dragged < 0f
                // A leftward drag anchors the hint at the right edge and reverses the colour list
                // so the strongest tint sits at that edge. A rightward drag starts at the left
                // edge.
                val startX = if (isSubgroup) size.width - revealWidth else 0f
                val baseColor = if (isSubgroup) 0xFF22C55E else 0xFF8B5CF6
                drawRect(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color(baseColor).copy(alpha = progress * 0.45f),
                            Color(baseColor).copy(alpha = progress * 0.15f),
                            Color.Transparent,
                        ).reversed().takeIf { isSubgroup } ?: listOf(
                            Color(baseColor).copy(alpha = progress * 0.45f),
                            Color(baseColor).copy(alpha = progress * 0.15f),
                            Color.Transparent,
                        ),
                        startX = startX,
                        endX = startX + revealWidth,
                    ),
                    topLeft = Offset(startX, 0f),
                    size = Size(revealWidth, size.height),
                )
            }
        }
        .semantics {
            customActions = buildList {
                add(
                    CustomAccessibilityAction(productLabel) {
                        open(false)
                        true
                    },
                )
                // The subgroup action is listed only when that swipe direction is enabled. Each
                // action returns true to report that it was handled.
                if (allowSubgroup) {
                    add(
                        CustomAccessibilityAction(subgroupLabel) {
                            open(true)
                            true
                        },
                    )
                }
            }
        }
}
