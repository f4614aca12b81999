package com.bravilia.aa.nativeapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale

/**
 * A photo that fits its box and zooms and pans with two fingers, from [minScale] up to 5x.
 * [onZoomChanged] hears whether the photo is zoomed away from its fitted size.
 */
@Composable
internal fun ZoomableReportPhoto(bitmap: ImageBitmap, label: String, minScale: Float, onZoomChanged: (Boolean) -> Unit = {}) {
    val scale = remember(bitmap) { mutableFloatStateOf(1f) }
    val offset = remember(bitmap) { mutableStateOf(Offset.Zero) }
    DisposableEffect(bitmap) {
        onDispose { if (scale.floatValue != 1f) onZoomChanged(false) }
    }
    Image(
        bitmap,
        label,
        Modifier
            .fillMaxSize()
            .pointerInput(bitmap, minScale) {
                detectTransformGestures { _, pan, zoom, _ ->
                    val next = (scale.floatValue * zoom).coerceIn(minScale, 5f)
                    offset.value = if (next == 1f) Offset.Zero else offset.value + pan
                    if ((next != 1f) != (scale.floatValue != 1f)) onZoomChanged(next != 1f)
                    scale.floatValue = next
                }
            }
            .graphicsLayer {
                scaleX = scale.floatValue
                scaleY = scale.floatValue
                translationX = offset.value.x
                translationY = offset.value.y
            },
        contentScale = ContentScale.Fit,
    )
}
