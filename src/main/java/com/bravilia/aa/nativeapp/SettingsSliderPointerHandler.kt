package com.bravilia.aa.nativeapp

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange

/** A horizontal-drag gesture over a [SettingsSlider] track. Only starts when the press
 * lands directly on the thumb; presses elsewhere on the track are ignored. Reports steps
 * through [onValueChange] only when the snapped value actually changes, starting with the
 * position at which the drag passes touch slop. */
internal class SettingsSliderPointerHandler(
    private val span: Float,
    private val rightToLeft: Boolean,
    private val divisions: Int,
    private val latestFraction: State<Float>,
    private val range: ClosedFloatingPointRange<Float>,
    private val onValueChange: State<(Float) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        // 22.dp is the thumb's margin at each end. The thumb centre moves from thumb to width
        // minus thumb.
        val thumb = 22.dp.toPx()
        val usable = size.width - 2 * thumb
        if (span <= 0f || usable <= 0f) return@awaitEachGesture
        val fraction = latestFraction.value
        // Example: width 344px, thumb 22px, so usable is 300. A fraction of 0.5 puts the centre at
        // 172.
        val thumbCenter = (if (rightToLeft) 1f - fraction else fraction) * usable + thumb
        // The press must land within one thumb size of the centre, or the gesture is dropped.
        if (abs(down.position.x - thumbCenter) >= thumb) return@awaitEachGesture
        val drag = awaitHorizontalTouchSlopOrCancellation(down.id) { change, _ -> change.consume() }
            ?: return@awaitEachGesture
        // This starts at the current snapped step, so a move that ends on the same step reports
        // nothing.
        var lastStep = (divisions * fraction).roundToInt()
        fun move(x: Float) {
            // The offset is measured from the press point, not the thumb centre. Example: usable
            // 300, +60px adds 0.2.
            val unclamped = fraction + (x - down.position.x) / usable * (if (rightToLeft) -1f else 1f)
            // Example: 10 divisions and 0.73 give 7.3, which rounds to step 7.
            val step = (unclamped.coerceIn(0f, 1f) * divisions).roundToInt()
            if (step == lastStep) return
            lastStep = step
            // Example: start 0, span 100, step 7 reports 70.
            onValueChange.value(range.start + step.toFloat() / divisions * span)
        }
        // Reports the position where slop was crossed, before any further drag events arrive.
        move(drag.position.x)
        horizontalDrag(drag.id) { change ->
            change.consume()
            move(change.position.x)
        }
    }
}
