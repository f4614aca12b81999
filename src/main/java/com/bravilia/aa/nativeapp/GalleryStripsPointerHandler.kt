/*
 * Turns drag gestures on the gallery strips into pager movement, locking each drag to vertical or
 * horizontal on its first non-zero movement. Vertical drags preview a jump of stepCount pages
 * through dragPosition, while horizontal drags scroll the pager directly. On end or cancel,
 * release picks a target page from distance and velocity. It either hands that page to settleDay
 * or animates there itself, keeping the job in settlement so the next drag start cancels it.
 * dragPosition holds the fractional page shown during a drag and is reset to NaN after a
 * horizontal settle.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

private class GalleryStripsPointerHandler(
    val pager: PagerState,
    val settlement: MutableState<Job?>,
    val twoRows: State<Boolean>,
    val stepCount: Int,
    val onScreen: CoroutineScope,
    val dragPosition: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // startPage and startFraction record the pager position at drag start, and every drag
        // offset is measured from them.
        var startPage = 0
        var startFraction = 0f
        // Scale applied to vertical drags: 2 while two rows are shown, else 1.
        var rowSpan = 1
        // Pixel thresholds: minSwipe distance or minFling speed makes a vertical drag count, and
        // weekVelocity nudges a horizontal release.
        val minSwipe = 28.dp.toPx()
        val minFling = 300.dp.toPx()
        val weekVelocity = 50.dp.toPx()
        // true for a vertical drag, false for a horizontal one, null until the first movement.
        var direction: Boolean? = null
        // Sum of all deltas since the drag started.
        var total = androidx.compose.ui.geometry.Offset.Zero
        val velocityTracker = VelocityTracker()
        // Uptime of the last non-zero movement.
        var lastMove = 0L

        fun release(cancelled: Boolean, uptimeMillis: Long = 0L) {
            // A release more than 40 ms after the last movement counts as a stop, not a fling.
            val quiet = !cancelled && uptimeMillis - lastMove <= 40L
            // Velocity is zero on cancel or when the finger rested, so only distance can decide
            // then.
            val axis = if (quiet) velocityTracker.calculateVelocity() else Velocity.Zero
            when (direction) {
                // Vertical: move by stepCount pages, or settle back on the start page.
                true -> {
                    // Distance wins over velocity once past minSwipe; at density 1 a total.y of
                    // -40 px gives intent -40 and target startPage + stepCount.
                    val intent = if (abs(total.y) >= minSwipe) total.y else axis.y
                    val fling = abs(total.y) >= minSwipe || abs(axis.y) >= minFling
                    val target = startPage + if (intent < 0f) stepCount else -stepCount
                    // Falls back to startPage when cancelled, not a fling, or the target lies
                    // outside the pager.
                    settleDay(
                        pager,
                        onScreen,
                        dragPosition,
                        settlement,
                        if (cancelled || !fling || target < 0 || target >= pager.pageCount) startPage else target,
                    )
                }
                // Horizontal: round to the nearest page, nudged half a page by a fast release.
                false -> {
                    // NaN means no drag preview was written, so the position at drag start is
                    // used.
                    val current = dragPosition.value.takeUnless { it.isNaN() } ?: startFraction
                    var resolved = current
                    // Example: current 2.3 with axis.x above weekVelocity becomes 2.8 and rounds
                    // to page 3; without it, 2.3 rounds to 2.
                    if (axis.x > weekVelocity) resolved += 0.5f
                    else if (axis.x < -weekVelocity) resolved -= 0.5f
                    val target = (if (cancelled) startPage else resolved.roundToInt())
                        .coerceIn(0, pager.pageCount - 1)
                    // Cleared before animating so readers stop treating the drag value as the
                    // shown position.
                    dragPosition.value = Float.NaN
                    // Kept in settlement so the next onDragStart can cancel this animation.
                    settlement.value = onScreen.launch {
                        pager.animateScrollToPage(target, animationSpec = tween(300, easing = galleryEaseOut))
                    }
                }
                null -> {}
            }
        }

        // No orientation lock, so both axes arrive and direction decides which one is used.
        detectDragGestures(
            orientationLock = null,
            onDragStart = { down, downStart, _ ->
                settlement.value?.cancel()
                startPage = pager.currentPage
                startFraction = pager.currentPage + pager.currentPageOffsetFraction
                rowSpan = if (twoRows.value) 2 else 1
                total = androidx.compose.ui.geometry.Offset.Zero
                direction = null
                velocityTracker.resetTracking()
                velocityTracker.addPosition(down.uptimeMillis, down.position)
                lastMove = downStart.uptimeMillis
            },
            onDragEnd = { release(cancelled = false, uptimeMillis = it.uptimeMillis) },
            onDragCancel = { release(cancelled = true) },
        ) { change, delta ->
            change.consume()
            velocityTracker.addPosition(change.uptimeMillis, change.position)
            // A finger held still does not advance lastMove, so a release after 40 ms of rest gets
            // zero velocity.
            if (delta != androidx.compose.ui.geometry.Offset.Zero) {
                lastMove = change.uptimeMillis
            }
            total += delta
            if (direction == null && delta != androidx.compose.ui.geometry.Offset.Zero) {
                // Equal movement on both axes counts as horizontal.
                direction = abs(delta.y) > abs(delta.x)
            }
            if (direction == true) {
                // Preview up to stepCount pages; towards a missing page the drag only nudges.
                val target = startPage + if (total.y < 0f) stepCount else -stepCount
                // 0.95 keeps the preview just short of a reachable target, while 0.08 lets a drag
                // towards a missing page move only slightly.
                val cap = if (target in 0 until pager.pageCount) 0.95f else 0.08f
                // Example: height 800, total.y -200, rowSpan 2 gives fraction 0.5, so with
                // stepCount 7 the preview sits 3.5 pages past startPage.
                val fraction = (-total.y * rowSpan / size.height).coerceIn(-cap, cap)
                dragPosition.value = (startPage + fraction * stepCount)
                    .coerceIn(0f, (pager.pageCount - 1).toFloat())
            } else if (direction == false) {
                // Scroll the pager directly, one page per page width.
                val pageExtent = pager.layoutInfo.pageSize.takeIf { it > 0 }
                    ?: size.width.coerceAtLeast(1)
                // Example: startFraction 1.0, total.x -150, pageExtent 600 gives 0.75, so nearest
                // is 1 and the offset is -0.25.
                val fraction = (startFraction + total.x / pageExtent)
                    .coerceIn(0f, (pager.pageCount - 1).toFloat())
                val nearest = fraction.roundToInt()
                dragPosition.value = fraction
                // The offset from the nearest page always stays within half a page either way.
                pager.requestScrollToPage(nearest, fraction - nearest)
            }
        }
    }
}
