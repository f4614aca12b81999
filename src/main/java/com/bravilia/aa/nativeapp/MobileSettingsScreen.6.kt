package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.round
import kotlin.math.roundToInt

// Stepped slider for a numeric setting: draws the track and thumb, and shows the current value beside it.
@Composable
private fun SettingsSlider(
    setting: MobileSetting,
    value: Double,
    colors: SettingsColors,
    onChange: (Double) -> Unit,
) {
    val sliderRange = setting.minimum.toFloat()..setting.maximum.toFloat()
    val sliderSpan = sliderRange.endInclusive - sliderRange.start
    // This counts intervals, not stops. It is clamped to at least 1 so valueAt never divides by
    // zero. For example, 0 to 10 with step 0.5 gives 20.
    val sliderSteps = ((setting.maximum - setting.minimum) / setting.step)
        .roundToInt()
        .coerceIn(1, 1000)
    // Out-of-range values are clamped for drawing and semantics, while the readout shows the raw
    // value.
    val typedValue = value.toFloat().coerceIn(sliderRange)
    // When minimum equals maximum, the span is zero and progress stays at 0.
    val progress = if (sliderSpan > 0f) {
        ((typedValue - sliderRange.start) / sliderSpan).coerceIn(0f, 1f)
    } else {
        0f
    }
    val rightToLeft = LocalLayoutDirection.current == LayoutDirection.Rtl
    val visualProgress = if (rightToLeft) 1f - progress else progress
    // Locale.ROOT keeps the decimal separator a dot.
    val readout = if (setting.integer) {
        "${value.roundToInt()}${setting.unit}"
    } else {
        "${String.format(Locale.ROOT, "%.2f", value)}${setting.unit}"
    }
    val inactiveTrack = Color(if (colors.dark) 0x5B767680 else 0x33767680)
    // The pointerInput coroutine keeps running across recompositions, so it reads progress and
    // onChange through these holders to see the latest values.
    val progressState = rememberUpdatedState(progress)
    val currentChange = rememberUpdatedState(
        { nextValue: Float ->
            // Snap to the setting's step grid, then keep the result inside its bounds.
            val snapped = setting.minimum + round((nextValue - setting.minimum) / setting.step) * setting.step
            onChange(snapped.coerceIn(setting.minimum, setting.maximum))
        }
    )

    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .height(44.dp)
                .semantics {
                    // The steps value counts stops strictly between the ends, so 20 intervals give
                    // 19.
                    progressBarRangeInfo = ProgressBarRangeInfo(typedValue, sliderRange, sliderSteps - 1)
                    setProgress { target ->
                        currentChange.value(target.coerceIn(sliderRange))
                        true
                    }
                }
                .pointerInput(setting.id, rightToLeft, sliderRange) {
                    // Maps a horizontal touch position to a value inside the range.
                    fun valueAt(x: Float): Float {
                        // A zero width falls back to the current progress instead of dividing by
                        // zero.
                        val fraction = if (size.width > 0) (x / size.width).coerceIn(0f, 1f) else progressState.value
                        val directed = if (rightToLeft) 1f - fraction else fraction
                        // This snaps to the same grid. With 20 steps, a fraction of 0.37 rounds to
                        // 7/20 = 0.35.
                        val snapped = (directed * sliderSteps).roundToInt() / sliderSteps.toFloat()
                        return sliderRange.start + snapped * sliderSpan
                    }
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        currentChange.value(valueAt(down.position.x))
                        horizontalDrag(down.id) { change ->
                            change.consume()
                            currentChange.value(valueAt(change.position.x))
                        }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            val thumbSize = 28.dp
            // The thumb center runs from 22dp to maxWidth minus 22dp, so a 28dp thumb never leaves
            // the box. For example, maxWidth 300dp at progress 0.5 gives 22 + 256 × 0.5 = 150dp.
            val thumbCenter = 22.dp + (maxWidth - 44.dp).coerceAtLeast(0.dp) * visualProgress
            Canvas(modifier = Modifier.matchParentSize()) {
                fun bar(top: Float, thickness: Float, start: Float, end: Float, color: Color) {
                    drawRoundRect(
                        color = color,
                        topLeft = Offset(start, top),
                        size = Size(end - start, thickness),
                        cornerRadius = CornerRadius(thickness / 2f),
                    )
                }

                // At its extremes, the 14dp-radius thumb spans 8dp to 36dp, so the track ends meet
                // the thumb's edge.
                val side = 8.dp.toPx()
                val thumbX = thumbCenter.toPx()
                val barHeight = 2.dp.toPx()
                val y = (size.height - barHeight) / 2f
                bar(
                    top = y,
                    thickness = barHeight,
                    start = side,
                    end = thumbX,
                    color = if (rightToLeft) inactiveTrack else colors.accent,
                )
                bar(
                    top = y,
                    thickness = barHeight,
                    start = thumbX,
                    end = size.width - side,
                    color = if (rightToLeft) colors.accent else inactiveTrack,
                )
            }
            Box(
                modifier = Modifier
                    .absoluteOffset(x = thumbCenter - maxWidth / 2)
                    .size(thumbSize)
                    .shadow(elevation = 3.dp, shape = CircleShape)
                    .background(Color.White, CircleShape),
            )
        }
        Box(modifier = Modifier.widthIn(min = 56.dp), contentAlignment = Alignment.CenterEnd) {
            Text(
                text = readout,
                color = colors.muted,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = storefrontFont,
            )
        }
    }
}
