/*
 * Implements a help-hint ("legend") mode for the UI through an ArtLegendController supplied from
 * outside. ArtLegendLayer publishes the controller through LocalArtLegend, draws the screen
 * content, and overlays a scrim with a tip sheet while the controller has a tip and a banner while
 * it is active. Long-pressing an element carrying artLegendTrigger or artLegendButton calls enter.
 * While the mode is active, ArtLegendTarget shows a "?" badge on its element, and tapping the
 * badge passes that element's ArtLegendTip to open. The sheet closes through closeTip, which back,
 * a scrim tap, a downward drag or its button can trigger.
 */
package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Defaults to null outside ArtLegendLayer, and each helper here treats null as "no legend": the
 * modifiers fall back to plain behaviour and ArtLegendTarget draws only its body.
 */
internal val LocalArtLegend = staticCompositionLocalOf<ArtLegendController?> { null }

private val legendIndigo = Color(0xFF6366F1)
private val legendPurple = Color(0xFF8B5CF6)

/**
 * Shared by the badge and the sheet's marker tile; the banner builds its own horizontal gradient
 * from the same two colors.
 */
private val legendGradient = Brush.linearGradient(listOf(legendIndigo, legendPurple))

/**
 * Box children draw in declaration order, so the stack is content, then scrim, then sheet, then
 * banner, and the banner stays above the scrim if a tip opens while the mode is active.
 */
@Composable
internal fun ArtLegendLayer(
    controller: ArtLegendController,
    insets: PaddingValues,
    content: @Composable () -> Unit
) {
    CompositionLocalProvider(LocalArtLegend provides controller) {
        Box(Modifier.fillMaxSize()) {
            content()

            // System Back closes the open hint while one is shown.
            BackHandler(enabled = controller.tip != null) { controller.closeTip() }

            // The scrim fills the whole layer, so a tap anywhere outside the sheet closes the tip.
            controller.tip?.let { tip ->
                Box(
                    Modifier
                        .matchParentSize()
                        .background(Color.Black.copy(alpha = 0.54f))
                        .pointerInput(controller) {
                            // Keyed on controller, so the gesture detector restarts if a different
                            // controller instance is passed in.
                            detectTapGestures { controller.closeTip() }
                        }
                )
                ArtLegendTipSheet(
                    tip = tip,
                    modifier = Modifier.align(Alignment.BottomCenter),
                    close = controller::closeTip
                )
            }

            // Insets are applied before the extra 16dp, so the banner clears the system bars and
            // then keeps its own margin.
            if (controller.active) {
                ArtLegendBanner(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(insets)
                        .padding(16.dp),
                    done = controller::exit
                )
            }
        }
    }
}

/**
 * Returning the receiver unchanged lets callers chain this modifier without checking for a
 * controller.
 */
internal fun Modifier.artLegendTrigger(controller: ArtLegendController?): Modifier {
    if (controller == null) return this
    // Long-press enters legend mode; accessibility tools get the same entry
    // as a named long-click action.
    return this
        .semantics(mergeDescendants = false) {
            // Returning true reports the accessibility action as handled.
            onLongClick(label = "Легенда") {
                controller.enter()
                true
            }
        }
        .pointerInput(controller) {
            detectTapGestures(onLongPress = { controller.enter() })
        }
}

/**
 * With no controller this is an ordinary button click; with one, combinedClickable adds a long
 * click that enters legend mode while a tap still runs action, and enabled=false turns off both.
 */
internal fun Modifier.artLegendButton(
    controller: ArtLegendController?,
    enabled: Boolean = true,
    action: () -> Unit
): Modifier = if (controller == null) {
    clickable(enabled = enabled, role = Role.Button, onClick = action)
} else {
    combinedClickable(
        enabled = enabled,
        role = Role.Button,
        onLongClickLabel = "Легенда",
        onLongClick = { controller.enter() },
        onClick = action
    )
}

/**
 * Wraps any element so that, only while legend mode is active, a 22dp "?" badge overhangs the
 * chosen corner and opens this element's tip.
 */
@Composable
internal fun ArtLegendTarget(
    tip: ArtLegendTip,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.TopEnd,
    body: @Composable () -> Unit
) {
    val controller = LocalArtLegend.current
    Box(modifier, contentAlignment = Alignment.TopStart) {
        body()
        // The body is already drawn at this point, so returning from the Box lambda just skips the
        // badge.
        if (controller == null || !controller.active) return@Box
        // Only TopStart pushes left; any other alignment pushes right. For example, TopEnd gives
        // an offset of (6dp, -6dp), so the badge sticks out past the top-right corner.
        val horizontalOffset = if (alignment == Alignment.TopStart) (-6).dp else 6.dp
        // The shadow comes before the clip so it isn't cut off, and the click comes after the clip
        // so its touch feedback stays within the circle.
        Box(
            Modifier
                .align(alignment)
                .offset(x = horizontalOffset, y = (-6).dp)
                .size(22.dp)
                .dropShadow(
                    CircleShape,
                    Shadow(radius = 6.dp, color = legendIndigo.copy(alpha = 0.50f), offset = DpOffset(0.dp, 2.dp))
                )
                .clip(CircleShape)
                .background(legendGradient)
                .border(1.5.dp, Color.White, CircleShape)
                .clickable(role = Role.Button) { controller.open(tip) }
                .semantics { contentDescription = "Подсказка «${tip.title}»" },
            contentAlignment = Alignment.Center
        ) {
            Text(
                "?",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = storefrontFont,
                letterSpacing = 0.sp,
                lineHeight = 15.sp
            )
        }
    }
}

/**
 * Bottom banner shown while the mode is active; its white button calls done, which the layer wires
 * to controller.exit.
 */
@Composable
private fun ArtLegendBanner(modifier: Modifier, done: () -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    Row(
        modifier
            .fillMaxWidth()
            .dropShadow(
                shape,
                Shadow(radius = 16.dp, color = legendIndigo.copy(alpha = 0.40f), offset = DpOffset(0.dp, 6.dp))
            )
            .clip(shape)
            .background(Brush.horizontalGradient(listOf(legendIndigo, legendPurple)))
            .padding(start = 16.dp, top = 12.dp, end = 12.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        ReportGlyph('\uf790', Color.White, 26)
        Text(
            "Режим «Легенда»: нажимайте на кружки «?», чтобы узнать, что означает элемент.",
            modifier = Modifier.weight(1f).padding(start = 12.dp, end = 8.dp),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = storefrontFont,
            letterSpacing = 0.sp,
            lineHeight = 16.9.sp
        )
        Box(
            Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .clickable(role = Role.Button, onClick = done)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "Готово",
                color = legendIndigo,
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = storefrontFont,
                letterSpacing = 0.sp,
                lineHeight = 18.sp
            )
        }
    }
}

/**
 * Bottom sheet for one tip, with colors chosen by artDarkTheme and a drag-to-dismiss handle.
 */
@Composable
private fun ArtLegendTipSheet(tip: ArtLegendTip, modifier: Modifier, close: () -> Unit) {
    val dark = artDarkTheme()
    val sheetBg = if (dark) Color(0xFF1C1C1E) else Color.White
    val title = if (dark) Color(0xFFF2F2F7) else Color.Black
    val body = Color(if (dark) 0xFFAEAEB2 else 0x993C3C43)
    val shape = RoundedCornerShape(24.dp)
    // Keyed on tip, so showing a different tip starts the sheet back at its rest position.
    val dragOffset = remember(tip) { mutableFloatStateOf(0f) }
    val density = LocalDensity.current
    // At a density of 3 this is 216px, and the fling threshold below becomes 216 × 7 = 1512 px/s.
    val dismissThreshold = with(density) { 72.dp.toPx() }
    // Clamped at zero so the sheet can't be pulled above its rest position: an offset of 10 with a
    // delta of -30 ends at 0.
    val dragState = rememberDraggableState { delta ->
        dragOffset.floatValue = (dragOffset.floatValue + delta).coerceAtLeast(0f)
    }
    Column(
        modifier
            .fillMaxWidth()
            .padding(start = 12.dp, end = 12.dp, bottom = 20.dp)
            .graphicsLayer { translationY = dragOffset.floatValue }
            .dropShadow(
                shape,
                Shadow(
                    radius = 30.dp,
                    color = Color.Black.copy(alpha = if (dark) 0.50f else 0.18f),
                    offset = DpOffset(0.dp, 12.dp)
                )
            )
            .clip(shape)
            .background(sheetBg)
            .pointerInput(tip) { detectTapGestures { /* keep touches inside the sheet */ } }
    ) {
        // Only this 14dp strip around the handle is draggable, so scrolling the body below never
        // competes with the dismiss drag.
        Box(
            Modifier
                .fillMaxWidth()
                .height(14.dp)
                .draggable(
                    state = dragState,
                    orientation = Orientation.Vertical,
                    onDragStopped = { velocity ->
                        if (dragOffset.floatValue >= dismissThreshold || velocity >= dismissThreshold * 7f) {
                            close()
                        } else {
                            dragOffset.floatValue = 0f
                        }
                    }
                ),
            contentAlignment = Alignment.BottomCenter
        ) {
            Box(
                Modifier
                    .size(width = 40.dp, height = 4.dp)
                    .clip(CircleShape)
                    .background(Color(if (dark) 0xFF3A3A3C else 0xFFD1D1D6))
            )
        }
        // The body scrolls once its content exceeds 520dp, so a long description can't push the
        // sheet off screen.
        Column(
            Modifier
                .heightIn(max = 520.dp)
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 24.dp)
        ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(
                Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(legendGradient),
                contentAlignment = Alignment.Center
            ) {
                // marker is drawn as plain text at 26sp inside the gradient tile.
                Text(tip.marker, fontSize = 26.sp)
            }
            Column(Modifier.weight(1f)) {
                // Uppercasing with an explicit Russian locale makes the case mapping independent
                // of the device's default locale.
                Text(
                    tip.section.uppercase(Locale.forLanguageTag("ru-RU")),
                    color = legendPurple,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    tip.title,
                    color = title,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-0.3).sp,
                    lineHeight = 24.sp
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        Text(tip.description, color = body, fontSize = 16.sp, letterSpacing = 0.sp, lineHeight = 24.sp)
        Spacer(Modifier.height(22.dp))
        // This button calls the same close callback as the drag, the scrim and back.
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(legendIndigo)
                .clickable(role = Role.Button, onClick = close)
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "Понятно",
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.sp,
                lineHeight = 20.sp
            )
        }
        }
    }
}
