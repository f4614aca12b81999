package com.bravilia.aa.nativeapp

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.absoluteValue

/**
 * Positive displacement always means toward dialing; direction flips the sign of drag and fling
 * velocity so either swipe side works.
 */
private suspend fun CoroutineScope.messengerSwipeGesture(
    pointerInput: PointerInputScope,
    direction: Float,
    displacement: MutableFloatState,
    currentDial: State<() -> Unit>,
) {
    var animationJob: Job? = null
    // While true, drags no longer move the row and further settles are ignored, so a dial fires
    // once per swipe.
    var calling = false
    val velocityTracker = VelocityTracker()
    // Lets onDragEnd ignore velocity when the finger paused more than 40 ms before release.
    var lastMovementTime = 0L
    val minimumFlingVelocity = with(pointerInput) { 700.dp.toPx() }
    val maximumCrossAxisVelocity = with(pointerInput) { 400.dp.toPx() }
    // Scales fling speed into the animation's start velocity, e.g. 1800 px/s with a divisor of 900
    // px gives 2.
    val settleVelocityDivisor = with(pointerInput) { 300.dp.toPx() }
    // Animates the row fully out (then dials and springs back) or back to rest.
    fun settle(shouldCall: Boolean, initialVelocityPx: Float) {
        if (calling) return
        animationJob?.cancel()
        calling = shouldCall
        animationJob = launch {
            val width = pointerInput.size.width.toFloat()
            // Animates in width fractions: 200 px on a 400 px row starts at 0.5.
            animateInboxSwipe(displacement.value / width, if (shouldCall) 1f else 0f, initialVelocityPx) {
                fraction -> displacement.value = fraction * width
            }
            if (shouldCall) {
                // Dials only after the row is fully out, then springs it back to rest.
                currentDial.value()
                animateInboxSwipe(1f, 0f, 0f) { fraction ->
                    displacement.value = fraction * width
                }
            }
            calling = false
        }
    }
    pointerInput.detectDragGestures(Orientation.Horizontal,
        onDragStart = { change, _, _ ->
            if (!calling) animationJob?.cancel()
            velocityTracker.resetTracking()
            velocityTracker.addPosition(change.uptimeMillis, change.position)
            lastMovementTime = change.uptimeMillis
        },
        onDragEnd = { change ->
            val velocity = velocityTracker.calculateVelocity()
            val velocityX = velocity.x * direction
            val velocityY = velocity.y.absoluteValue
            val velocityXAbs = velocityX.absoluteValue
            val recentMovement = change.uptimeMillis - lastMovementTime <= 40L
            val isFastGesture = recentMovement &&
                velocityXAbs >= minimumFlingVelocity &&
                velocityXAbs - velocityY >= maximumCrossAxisVelocity
            val position = displacement.value
            val width = pointerInput.size.width
            settle(
                shouldCall = position > 0f &&
                    (position >= width || if (isFastGesture) velocityX > 0f else position > width * .4f),
                initialVelocityPx = if (isFastGesture && position > 0f && position < width)
                    velocityX / settleVelocityDivisor else 0f,
            )
        },
        onDragCancel = { settle(false, 0f) },
        onDrag = { change, drag ->
            for (historical in change.historical) {
                velocityTracker.addPosition(historical.uptimeMillis, historical.position)
            }
            velocityTracker.addPosition(change.uptimeMillis, change.position)
            if (drag.x != 0f) lastMovementTime = change.uptimeMillis
            if (!calling) {
                // Clamped to 0..width so the row never moves backward or past its own width.
                displacement.value = (displacement.value + drag.x * direction)
                    .coerceIn(0f, pointerInput.size.width.toFloat())
            }
        })
}
