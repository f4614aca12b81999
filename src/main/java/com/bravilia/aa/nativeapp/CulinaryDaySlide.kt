package com.bravilia.aa.nativeapp

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sign
import kotlin.math.sin
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// `cubic-bezier(0.215, 0.61, 0.355, 1)`, the easing of the day slide transition.
private val daySlideEase = CubicBezierEasing(0.215f, 0.61f, 0.355f, 1f)

// `cubic-bezier(0.175, 0.885, 0.32, 1.275)` — a back-out curve with overshoot, used
// when a released swipe settles back to rest.
private val dayReturnEase = CubicBezierEasing(0.175f, 0.885f, 0.32f, 1.275f)

/**
 * Day paging with a horizontal slide transition.
 *
 * - A change of [page] to another day slides the outgoing page away while the new page
 *   slides in, using [daySlideEase].
 * - A horizontal swipe selects [previous] or [next] through [select]; a blocked direction
 *   only rubber-bands slightly.
 * - Under reduced motion the page is swapped without animation and without stretch.
 *
 * `swipeEnabled = false` disables the swipe gesture.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun <T> CulinaryDaySlide(
    page: T,
    date: (T) -> String,
    previous: String?,
    next: String?,
    select: (String) -> Unit,
    modifier: Modifier,
    swipeEnabled: Boolean = true,
    content: @Composable (T) -> Unit,
) {
    val pageDay = date(page)
    var displayed by remember { mutableStateOf(page) }
    var outgoing by remember { mutableStateOf<T?>(null) }
    var offset by remember { mutableFloatStateOf(0f) }
    var stretch by remember { mutableFloatStateOf(0f) }
    var slideDirection by remember { mutableFloatStateOf(0f) }
    var settlement by remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    val motionScale = scope.coroutineContext[MotionDurationScale]?.scaleFactor
    // Only an explicit scale of exactly 0 counts as reduced motion. A missing MotionDurationScale
    // leaves animations on.
    val reduceMotion = motionScale == 0f
    // The latest caller's `select`, read when a swipe is released, so the gesture
    // handler does not restart when the caller passes a new lambda.
    val currentSelect by rememberUpdatedState(select)

    // A new value for the same day replaces the displayed page without a transition.
    SideEffect {
        // This runs after composition, so the same-day page is adopted without starting a
        // transition.
        if (date(displayed) == pageDay) displayed = page
    }

    // The transition uses two layers: the departing page leaves while the current
    // page appears.
    LaunchedEffect(pageDay) {
        val oldDay = date(displayed)
        if (oldDay == pageDay) return@LaunchedEffect
        // This stops a swipe settle so it cannot overwrite offset during the transition.
        settlement?.cancel()
        // Days are compared as strings, so a day that sorts later enters from the right.
        slideDirection = if (pageDay > oldDay) 1f else -1f
        outgoing = if (reduceMotion) null else displayed
        displayed = page
        if (outgoing == null) {
            offset = 0f
            stretch = 0f
            return@LaunchedEffect
        }
        // Start from the current drag position, one pane away in the slide direction.
        val oldValue = offset.coerceIn(-0.44f, 0.44f) + slideDirection
        val startStretch = stretch
        offset = oldValue
        animate(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = tween(410, easing = LinearEasing),
        ) { progress, _ ->
            offset = oldValue * (1f - daySlideEase.transform(progress))
            // The carried-over stretch fades linearly while a sine bump adds up to 0.10 at
            // mid-transition. The stretch is zero again at the end.
            stretch = startStretch * (1f - progress) + sin((progress * PI).toFloat()) * 0.10f
        }
        outgoing = null
    }

    // Horizontal swipe: the page follows the drag and a release past the distance or
    // velocity threshold selects the neighbouring day.
    val dragModifier = if (swipeEnabled) {
      // The gesture restarts when the neighbours or reduceMotion change, because the handler
      // captures them.
      Modifier.pointerInput(previous, next, reduceMotion) {
        val velocityTracker = VelocityTracker()
        var totalDrag = 0f
        var lastChangeAt = 0L
        val commitDistance = 48.dp.toPx()
        val velocityThreshold = 400.dp.toPx()

        // `animate(...)` suspends, so the settle launches a coroutine in the
        // composition scope. The start values are captured before the animation
        // begins rather than read live inside the body.
        fun settle() {
          val start = offset
          val startStretch = stretch
          settlement =
            scope.launch {
              animate(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = tween(410, easing = LinearEasing),
              ) { progress, _ ->
                offset = start * (1f - dayReturnEase.transform(progress))
                stretch = startStretch * (1f - progress)
              }
            }
        }

        detectDragGestures(
          orientationLock = Orientation.Horizontal,
          onDragStart = { down, _, _ ->
            // A new drag interrupts a running settle, but not a day transition.
            if (outgoing == null) settlement?.cancel()
            totalDrag = 0f
            velocityTracker.resetTracking()
            velocityTracker.addPosition(down.uptimeMillis, down.position)
            lastChangeAt = down.uptimeMillis
          },
          onDragEnd = { up ->
            if (outgoing == null) {
              // Ignore the velocity when the pointer rested for more than 40 ms
              // before the release.
              val velocity =
                if (up.uptimeMillis - lastChangeAt > 40) 0f else velocityTracker.calculateVelocity().x
              // Past commitDistance the drag direction decides the target; otherwise the velocity
              // sign does. A positive x (rightward) means previous.
              val target =
                if ((if (abs(totalDrag) >= commitDistance) totalDrag else velocity) > 0f) previous else next
              if (target != null && (abs(totalDrag) >= commitDistance || abs(velocity) >= velocityThreshold)) {
                currentSelect(target)
              }
              // Settle runs even after a commit. The day change then cancels it through settlement
              // when the transition starts.
              settle()
            }
          },
          onDragCancel = {
            if (outgoing == null) settle()
          },
        ) { change, dragAmount ->
          if (outgoing != null) return@detectDragGestures
          val containerWidth = size.width
          // A zero width would divide by zero in the damping formula.
          if (containerWidth <= 0) return@detectDragGestures
          totalDrag += dragAmount.x
          velocityTracker.addPosition(change.uptimeMillis, change.position)
          // Only horizontal movement counts as motion for the 40 ms rest check in onDragEnd.
          if (dragAmount.x != 0f) lastChangeAt = change.uptimeMillis
          val rawTargetBlocked = if (totalDrag > 0f) previous == null else next == null
          // Rubber-band damping: a blocked direction only stretches slightly.
          val maxOffset = if (rawTargetBlocked) 0.07f else 0.44f
          // Exponential rubber band: the offset tracks the finger near zero and approaches
          // maxOffset without reaching it. For a 400 px width, a 40 px drag and maxOffset 0.44,
          // this gives 0.44 × (1 − e^−0.227) ≈ 0.09 of the width.
          offset = sign(totalDrag) * maxOffset * (1f - exp(-abs(totalDrag) / containerWidth / maxOffset))
          // The stretch is capped by the offset: at most 0.65 × 0.07 ≈ 0.046 when blocked, and
          // 0.46 × 0.44 ≈ 0.20 when free.
          stretch = if (reduceMotion) 0f else abs(offset) * if (rawTargetBlocked) 0.65f else 0.46f
        }
      }
    } else Modifier

  Box(
    modifier.clipToBounds().then(dragModifier),
    contentAlignment = Alignment.TopStart,
  ) {
    outgoing?.let { value ->
      key(date(value)) {
        Box(
          Modifier
            .fillMaxSize()
            // The outgoing page trails the current one by one pane in the slide
            // direction.
            .dayPageTransform(
              { offset - slideDirection },
              { stretch },
            ).clearAndSetSemantics {}
            // Consume all pointer input on the Initial pass so the outgoing page
            // cannot be interacted with.
            .pointerInput(Unit) {
              awaitPointerEventScope {
                while (true) awaitPointerEvent(PointerEventPass.Initial).changes.forEach {
                  it.consume()
                }
              }
            },
        ) { content(value) }
      }
    }
    // Show `page` once `displayed` is on the same day; until the transition starts,
    // keep showing the displayed page.
    val activePage =
      when {
          date(displayed) == pageDay ->
            page
          else ->
            displayed
        }
    key(date(activePage)) {
      Box(
        Modifier
          .fillMaxSize()
          .dayPageTransform({ offset }, { stretch }),
      ) {
        content(activePage)
      }
    }
  }
}

/**
 * The horizontal drift plus horizontal stretch of a day page; [offset] is a fraction of
 * the page width.
 */
private fun Modifier.dayPageTransform(
  offset: () -> Float,
  stretch: () -> Float,
): Modifier =
  this.graphicsLayer {
    val o = offset()
    val s = stretch()
    translationX = o * size.width
    // Horizontal stretch with a slight vertical squash.
    scaleX = 1f + s
    // For example, s = 0.2 gives scaleX 1.2 and scaleY 0.98.
    scaleY = 1f - s * 0.10f
    // Pivot on the right edge for a non-negative offset, otherwise on the left edge.
    transformOrigin =
      TransformOrigin(
        if (o >= 0f) 1f else 0f,
        0.5f,
      )
  }
