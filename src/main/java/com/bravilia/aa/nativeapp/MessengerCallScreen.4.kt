package com.bravilia.aa.nativeapp

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.AbsoluteRoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * The collapsed call button: a square pinned to the right edge, rounded on its left side, draggable vertically
 * and restoring the full call screen on click.
 */
@Composable
private fun CompactCallButton(top: MutableFloatState, insets: PaddingValues, restore: () -> Unit) {
    val restoreDescription = stringResource(R.string.messenger_call_restore)
    val density = LocalDensity.current
    val translucencyShape = AbsoluteRoundedCornerShape(topLeft = 16.dp, bottomLeft = 16.dp)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The button stays between the top inset (at least 60dp) and the bottom inset / bottom controls.
        val maxY = min(
            maxHeight.value - 120f,
            maxHeight.value - 52f - insets.calculateBottomPadding().value
        ).coerceAtLeast(0f)
        // Capping at maxY keeps minY <= maxY; coerceIn throws if the range is inverted.
        val minY = min(max(60f, insets.calculateTopPadding().value), maxY)
        val y = top.floatValue.coerceIn(minY, maxY)
        // Keyed on the bounds so the lambda never clamps against stale limits.
        val setOffsetY = remember(top, minY, maxY, density) {
            { dragPx: Float ->
                val next = (top.floatValue.coerceIn(minY, maxY) + with(density) { dragPx.toDp().value }).coerceIn(
                    minY,
                    maxY
                )
                top.floatValue = next
            }
        }
        Box(
            Modifier
                .align(AbsoluteAlignment.TopRight)
                .offset { IntOffset(0, y.dp.roundToPx()) }
                .size(52.dp)
                .compactCallTranslucency()
                .clip(translucencyShape)
                .background(Brush.linearGradient(listOf(Color(0xFF8B5CF6), Color(0xFF6366F1))))
                .draggable(rememberDraggableState(setOffsetY), Orientation.Vertical)
                .semantics {
                    this.contentDescription = restoreDescription
                }
                .clickable(role = Role.Button, onClick = restore),
            contentAlignment = Alignment.Center
        ) {
            // The content ignores the system font scale.
            CompositionLocalProvider(LocalDensity provides Density(density.density, fontScale = 1f)) {
                CompactCallButtonContent()
            }
        }
    }
}

/**
 * Draws a blurred, offset silhouette of the left-rounded button shape behind the content, the whole layer at
 * 75% alpha.
 */
private fun Modifier.compactCallTranslucency(): Modifier = drawWithCache {
    val radius = 12.dp.toPx()
    val topCornerRadius = 16.dp.toPx()
    val shadowOffset = 2.dp.toPx()
    // The blur spreads past the shape, so the bitmap gets this margin on every side to keep it
    // from being cut off. At density 2: radius 24px, offset 4px, padding 52px, so a 52dp (104px)
    // button needs a 208px square bitmap.
    val padding = ceil(2 * radius + shadowOffset).toInt()
    // Allocated only when the cache is rebuilt, for example on a size change, not on every frame.
    val mask = Bitmap.createBitmap(
        ceil(size.width).toInt() + 2 * padding,
        ceil(size.height).toInt() + 2 * padding,
        Bitmap.Config.ARGB_8888
    )
    val brush = Path().apply {
        // Radii pairs run top-left, top-right, bottom-right, bottom-left, so only the left corners
        // are rounded.
        addRoundRect(
            0f,
            0f,
            size.width,
            size.height,
            floatArrayOf(topCornerRadius, topCornerRadius, 0f, 0f, 0f, 0f, topCornerRadius, topCornerRadius),
            Path.Direction.CW
        )
    }
    val paddingPx = padding.toFloat()
    Canvas(mask).apply {
        // Shifts the silhouette left and down by the shadow offset, inside the padded area.
        translate(paddingPx - shadowOffset, shadowOffset + paddingPx)
        drawPath(
            brush,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0x666366F1
                maskFilter = BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL)
            }
        )
    }
    val image = mask.asImageBitmap()
    val offset = Offset(-paddingPx, -paddingPx)
    val size = Rect(offset.x, offset.y, size.width + paddingPx, size.height + paddingPx)
    val paint = androidx.compose.ui.graphics.Paint().apply {
        this.alpha = 0.75f
    }
    onDrawWithContent {
        val canvas = drawContext.canvas
        // Alpha 0.75 is applied once to the flattened shadow plus content, so where they overlap
        // the content is not blended twice. The bounds include the padding so the blur is not
        // clipped.
        canvas.saveLayer(size, paint)
        // Drawing at minus the padding lines the bitmap's shape up with the button's own bounds.
        drawImage(image, offset)
        drawContent()
        canvas.restore()
    }
}
