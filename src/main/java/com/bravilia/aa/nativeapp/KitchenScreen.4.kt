/*
 * Renders a two-option period switch for the kitchen screen, changed either by tapping a tab or by
 * dragging across the control. A drag commits only on release, through the same model call a tap
 * uses. While a drag that began on the selected tab is in progress, a local preview state moves
 * the thumb ahead of the model. The animated thumb reads the preview when it is set and
 * kitchen.period otherwise, so clearing the preview returns the thumb to the model's value.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.hypot

// Kitchen period switch: a sliding thumb over the period tabs, also driven by horizontal drags.
@Composable
internal fun KitchenPeriodControl(
    kitchen: SessionScreen.Kitchen,
    colors: KitchenColors,
    model: SessionViewModel
) {
    // Period shown during a drag; null means no preview, so the thumb follows kitchen.period.
    val previewPeriod = remember { mutableStateOf<KitchenPeriod?>(null) }
    // pointerInput is keyed only on model and rtl, so it is not restarted when the period changes;
    // reading through this updated state lets onDragStart compare against the current selection
    // instead of the one captured when the block started.
    val selectedPeriod = rememberUpdatedState(kitchen.period)
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val displayedPeriod = previewPeriod.value ?: kitchen.period
    // Morning maps to 0 and every other period to 1; a damping ratio of 1 is critically damped, so
    // the thumb settles without overshoot.
    val thumbOffset by animateFloatAsState(
        targetValue = if (displayedPeriod == KitchenPeriod.Morning) 0f else 1f,
        animationSpec = spring(
            dampingRatio = 1f,
            stiffness = 503.551f
        ),
        label = "Kitchen period thumb"
    )
    val radius = 7.dp
    val gap = 0.5.dp
    val shape = RoundedCornerShape(radius)
    val dragModifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(9.dp))
        .background(colors.segmentPanel)
        .selectableGroup()
        .pointerInput(model, rtl) {
            // A drag may stray up to 50dp outside the control, measured from its nearest edge, and
            // still commit on release.
            val slopPx = 50.dp.toPx()
            // Set when the drag starts on the currently selected period; the thumb then follows the finger.
            var withinSlop = false
            var candidateTarget: KitchenPeriod? = null

            // Morning is the leading half, which is the left in LTR and the right in RTL. Example:
            // width 300 and x 100 give leadingHalf true, so Morning in LTR and Afternoon in RTL.
            // Points outside the bounds still map to a half by x alone.
            fun periodAt(x: Float): KitchenPeriod {
                val leadingHalf = x < size.width / 2f
                return if (leadingHalf != rtl) KitchenPeriod.Morning else KitchenPeriod.Afternoon
            }

            fun updateCandidate(position: Offset) {
                // Distance past the bounds on each axis, zero while inside. Example: size 300x48
                // and position (320, 60) give 20 and 12, so hypot is about 23.3px, within the
                // slop.
                val horizontalOutside = maxOf(0f, -position.x, position.x - size.width)
                val verticalOutside = maxOf(0f, -position.y, position.y - size.height)
                val distance = hypot(horizontalOutside, verticalOutside)
                val connectedPeriod = periodAt(position.x)
                // A drag that began on the selected tab keeps its target however far the finger
                // goes; otherwise, leaving the slop clears the target, so a release there changes
                // nothing.
                val allowCommit = withinSlop || distance <= slopPx
                candidateTarget = connectedPeriod.takeIf {
                    allowCommit
                }

                // Only drags that started on the selected tab move the thumb live; other drags
                // just pick a target to commit on release.
                if (withinSlop) previewPeriod.value = candidateTarget
            }

            // End and cancel both commit the last candidate, then clear it and the preview, so the
            // thumb falls back to kitchen.period.
            fun finishDrag() {
                candidateTarget?.let(model::setKitchenPeriod)
                candidateTarget = null
                previewPeriod.value = null
            }

            // The horizontal lock leaves vertical drags to other handlers. The down position
            // decides withinSlop, and the position where slop was crossed sets the first
            // candidate.
            detectDragGestures(
                orientationLock = Orientation.Horizontal,
                onDragStart = { down, slopTriggerChange, _ ->
                    withinSlop = periodAt(down.position.x) == selectedPeriod.value
                    updateCandidate(slopTriggerChange.position)
                },
                onDrag = { change, _ ->
                    updateCandidate(change.position)
                },
                onDragEnd = { finishDrag() },
                onDragCancel = { finishDrag() }
            )
        }
        .padding(2.dp)

    // The thumb layer is drawn before the Row, so the tab text sits on top of it.
    Box(
        modifier = dragModifier,
        contentAlignment = Alignment.TopStart
    ) {
        // matchParentSize makes the thumb track take the Box's measured size without adding to it,
        // inside the 2dp padding.
        BoxWithConstraints(modifier = Modifier.matchParentSize()) {
            // Half the width less the gap, which is the width each weighted tab gets when the Row
            // holds two periods. Example: maxWidth 300dp gives 149.75dp, and offset 1 places the
            // thumb at 150.25dp, where the second tab starts.
            val thumbWidth = (maxWidth - gap) / 2f
            // The shadow is drawn only for light colors.
            val dropShadow = if (colors.dark) {
                Modifier
            } else {
                Modifier.dropShadow(
                    shape,
                    Shadow(
                        radius = 6.dp,
                        color = Color.Black.copy(alpha = 0.16f),
                        offset = DpOffset(0.dp, 2.dp)
                    )
                )
            }
            // Modifier.offset is mirrored in RTL, so offset 0 sits on the right there, matching
            // periodAt's leading half.
            Box(
                modifier = Modifier
                    .offset(x = (maxWidth - thumbWidth) * thumbOffset)
                    .width(thumbWidth)
                    .fillMaxHeight()
                    .then(dropShadow)
                    .background(colors.segmentThumb, shape)
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.Top
        ) {
            // Each tab is a selectable with Role.Tab inside the selectableGroup, so accessibility
            // treats the tabs as one set. Tapping calls setKitchenPeriod directly and bypasses the
            // drag preview.
            KitchenPeriod.entries.forEach { period ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .clip(shape)
                        .selectable(
                            selected = kitchen.period == period,
                            role = Role.Tab,
                            onClick = { model.setKitchenPeriod(period) }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Shows the plan slot's time when the plan has a slot for this period,
                        // otherwise the period's hour.
                        Text(
                            text = kitchen.plan?.slots?.get(period)?.time ?: period.hour,
                            color = colors.ink,
                            fontSize = 24.sp,
                            lineHeight = 29.sp,
                            fontWeight = if (kitchen.period == period) {
                                FontWeight.Medium
                            } else {
                                FontWeight.Normal
                            }
                        )
                        // True only when some dish in this period's slot has a change with Pending
                        // status; a missing plan, slot or dish list yields false.
                        val hasPendingWeight = kitchen.plan?.slots?.get(period)?.dishes
                            ?.any { it.change?.status == KitchenWeightStatus.Pending } == true
                        if (hasPendingWeight) {
                            // Resolved here because stringResource is composable and cannot be
                            // called inside the semantics lambda.
                            val pendingLabel = stringResource(R.string.kitchen_weight_pending_badge)
                            ReportGlyph(
                                '\uf3e2',
                                colors.warning,
                                17,
                                Modifier.semantics(mergeDescendants = false) {
                                    contentDescription = pendingLabel
                                },
                                false
                            )
                        }
                    }
                }
            }
        }
    }
}
