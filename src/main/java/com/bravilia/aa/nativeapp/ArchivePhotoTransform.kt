/*
 * Holds pinch-zoom state for a photo fitted inside a viewport: scale multiplies the fit size, and
 * offset moves the photo's center away from the viewport center in pixels. change applies one
 * gesture step and returns a new instance. It scales about the gesture centroid, adds the pan,
 * then clamps the offset so the photo never reveals space past its edges where it overflows. Any
 * non-positive size leaves the state unchanged.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.unit.IntSize
import kotlin.math.min

internal data class ArchivePhotoTransform(
    val scale: Float = 1f,
    val offset: Offset = Offset.Zero,
) {
    fun change(
        viewport: IntSize,
        photo: IntSize,
        centroid: Offset,
        zoom: Float,
        pan: Offset,
        minimumScale: Float = 0.5f,
    ): ArchivePhotoTransform {
        if (
            viewport.width <= 0 ||
            viewport.height <= 0 ||
            photo.width <= 0 ||
            photo.height <= 0
        ) return this
        val nextScale = (scale * zoom)
            .coerceIn(minimumScale, 4f)
        val center = Offset(viewport.width / 2f, viewport.height / 2f)
        var nextOffset = if (centroid.isSpecified) centroid - center else Offset.Zero
        // Scaling about the centroid keeps the point under it still. With scale 1, offset 0,
        // centroid 100 px right of center and zoom 2, the result is 100 + (0 - 100) × 2 = -100.
        nextOffset = nextOffset + (offset - nextOffset) * (nextScale / scale) + pan
        // This is the contain-fit factor. A 1000×500 viewport and a 2000×2000 photo give 0.25.
        val base = min(
            viewport.width / photo.width.toFloat(),
            viewport.height / photo.height.toFloat(),
        )
        // The limit is half the overflow, or zero when the photo fits. In the example above at
        // scale 2 the photo shows at 500×500, so x is limited to 0 and y to 0.
        nextOffset = Offset(
            x = nextOffset.x.coerceIn(
                -(photo.width * base * nextScale - viewport.width).div(2f).coerceAtLeast(0f),
                (photo.width * base * nextScale - viewport.width).div(2f).coerceAtLeast(0f),
            ),
            y = nextOffset.y.coerceIn(
                -(photo.height * base * nextScale - viewport.height).div(2f).coerceAtLeast(0f),
                (photo.height * base * nextScale - viewport.height).div(2f).coerceAtLeast(0f),
            ),
        )
        return copy(scale = nextScale, offset = nextOffset)
    }
}
