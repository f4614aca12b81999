/*
 * Overlays a draggable scroll thumb and a position badge on a lazy list whose rows all have one
 * fixed height. A StorefrontScrollTrack is built from the container height, the pixel row extent,
 * the padding, the entry count and a 40 dp value. The gesture handler uses it to turn a drag in
 * the right-edge strip into scroll requests, and the thumb and badge use it to place themselves.
 * The drag loop sets the shared dragging flag, and a snapshot flow of scroll position and dragging
 * sets showPosition, which drives both alpha animations.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop

internal val storefrontRowExtent = 78.dp
internal val storefrontListPadding = 12.dp
/**
 * The gesture only starts when the first touch lands in the rightmost 24 dp of the box, which also
 * holds the 5 dp thumb.
 */
private val storefrontScrollTouchWidth = 24.dp

@Composable
fun StorefrontFastScroll(
    entries: List<StorefrontEntry>,
    state: LazyListState,
    colors: StorefrontColors,
    labelFor: (StorefrontEntry) -> String,
    list: @Composable () -> Unit,
) {
    // BoxWithConstraints supplies constraints.maxHeight in pixels, so the track is rebuilt in
    // pixel units on every recomposition.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val scrollTrack = StorefrontScrollTrack(
            constraints.maxHeight,
            with(density) { storefrontRowExtent.roundToPx() },
            with(density) { storefrontListPadding.roundToPx() },
            entries.size,
            with(density) { 40.dp.roundToPx() },
        )
        // When the list barely scrolls (no more than 4 dp), there is no pointer handling, thumb or
        // badge; only the list is shown.
        val enabled = scrollTrack.maxScroll > with(density) { 4.dp.roundToPx() }
        // Keyed on state, so passing a different LazyListState resets both flags.
        var dragging by remember(state) { mutableStateOf(false) }
        var showPosition by remember(state) { mutableStateOf(false) }

        // Each scroll shows the position badge and restarts its 1100 ms hide
        // timer; while the track is dragged the badge stays visible.
        LaunchedEffect(state, enabled) {
            // The badge is hidden whenever the effect restarts, including when scrolling becomes
            // disabled.
            showPosition = false
            if (!enabled) return@LaunchedEffect
            // drop(1) skips the first emission so the badge does not flash on first composition.
            // Because dragging is part of the triple, releasing the thumb emits again and starts
            // the hide timer. collectLatest cancels a pending delay when a new value arrives.
            snapshotFlow { Triple(state.firstVisibleItemIndex, state.firstVisibleItemScrollOffset, dragging) }
                .drop(1)
                .collectLatest { (_, _, dragActive) ->
                    showPosition = true
                    if (!dragActive) {
                        delay(1_100)
                        showPosition = false
                    }
                }
        }

        val trackModifier = if (!enabled) Modifier else Modifier.pointerInput(state, scrollTrack) {
            awaitEachGesture {
                // The Initial pass reaches this parent before the list sees the event, so the edge
                // strip can claim the gesture before the list scrolls it.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                // Only touches along the right edge drive the scroll thumb.
                if (down.position.x < size.width - storefrontScrollTouchWidth.toPx()) return@awaitEachGesture
                try {
                    while (true) {
                        // Only the pointer that started the gesture is followed; if it leaves the
                        // event, the gesture ends.
                        val current = awaitPointerEvent(PointerEventPass.Initial)
                            .changes.firstOrNull { it.id == down.id } ?: break
                        if (current.isConsumed) break
                        // Before dragging starts, only vertical movement of at least touch slop
                        // counts. A plain tap in the strip is never consumed, so it still reaches
                        // the list.
                        if (dragging || (
                                current.pressed &&
                                    abs(current.position.y - down.position.y) >= viewConfiguration.touchSlop
                                )
                        ) {
                            dragging = true
                            current.consume()
                            // The target pixel offset is split into item index and offset within
                            // the item, which relies on uniform rows. For example, with rowHeight
                            // 200 and target 1050, the list scrolls to item 5 at offset 50.
                            val target = scrollTrack.offsetFor(current.position.y)
                            state.requestScrollToItem(
                                target / scrollTrack.rowHeight,
                                target % scrollTrack.rowHeight,
                            )
                        }
                        // The release event is processed above before the loop exits, so the final
                        // finger position is applied.
                        if (!current.pressed) break
                    }
                } finally {
                    // This also runs when the gesture coroutine is cancelled, for example when the
                    // pointerInput keys change, so dragging never stays stuck true.
                    dragging = false
                }
            }
        }
        Box(Modifier.fillMaxSize().then(trackModifier)) {
            list()
            // The list is composed first, so the thumb and badge are drawn on top of it.
            if (!enabled) return@Box

            val activeIndex by remember(state, scrollTrack) {
                // derivedStateOf recomposes only when the rounded index changes. An offset of 1050
                // with rowHeight 200 gives 5.25, so index 5; an offset of 1100 gives 5.5, which
                // rounds to 6. The result is then clamped to the entry indices.
                derivedStateOf {
                    (scrollTrack.offsetOf(state).toFloat() / scrollTrack.rowHeight)
                        .roundToInt()
                        .coerceIn(entries.indices)
                }
            }
            val accent = Color(if (colors.dark) 0xFF5B7CF0 else 0xFF2B54C7)
            // When idle, the thumb stays faintly visible at 34% alpha instead of vanishing.
            val thumbAlpha by animateFloatAsState(
                if (showPosition) 1f else 0.34f,
                tween(150),
                label = "Scroll thumb",
            )
            val badgeAlpha by animateFloatAsState(
                if (showPosition) 1f else 0f,
                tween(150),
                label = "Scroll position",
            )

            // The offset and alpha are read inside lambdas, so scrolling and fading update layout
            // and layer state without recomposing. The padding comes before the width, which
            // insets the 5 dp thumb 5 dp from the right edge.
            Box(
                Modifier
                    .align(AbsoluteAlignment.TopRight)
                    .absoluteOffset { IntOffset(0, scrollTrack.thumbTop(scrollTrack.offsetOf(state))) }
                    .absolutePadding(right = 5.dp)
                    .width(5.dp)
                    .height(with(density) { scrollTrack.thumbHeight.toDp() })
                    .graphicsLayer { alpha = thumbAlpha }
                    .background(accent.copy(alpha = .85f), RoundedCornerShape(3.dp)),
            )
            // The badge leaves composition once fully faded, so labelFor is not called while it is
            // hidden.
            if (badgeAlpha > 0f) {
                val badgeShape = RoundedCornerShape(12.dp)
                // The 18 dp right padding keeps the badge clear of the thumb, which ends 10 dp
                // from the edge. Long labels are cut to one ellipsized line at most 230 dp wide.
                Text(
                    labelFor(entries[activeIndex]),
                    modifier = Modifier
                        .align(AbsoluteAlignment.TopRight)
                        .absoluteOffset {
                            IntOffset(
                                0,
                                scrollTrack.badgeTop(
                                    scrollTrack.offsetOf(state),
                                    30.dp.roundToPx(),
                                ),
                            )
                        }
                        .absolutePadding(right = 18.dp)
                        .widthIn(max = 230.dp)
                        .graphicsLayer { alpha = badgeAlpha }
                        .dropShadow(
                            badgeShape,
                            Shadow(
                                radius = 10.dp,
                                color = Color.Black.copy(alpha = .28f),
                                offset = DpOffset(0.dp, 3.dp),
                            ),
                        )
                        .background(accent, badgeShape)
                        .padding(horizontal = 11.dp, vertical = 7.dp),
                    color = Color.White,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                    letterSpacing = .25.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
