/*
 * Maps map coordinates to screen coordinates as map times scale plus origin, and builds such
 * transforms for fitting, focusing and pinch gestures.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size

data class StorefrontMapTransform(
    val scale: Float,
    val origin: Offset,
) {
    fun rect(bounds: Rect) = Rect(
        bounds.left * scale + origin.x,
        bounds.top * scale + origin.y,
        bounds.right * scale + origin.x,
        bounds.bottom * scale + origin.y,
    )

    fun original(point: Offset) = (point - origin) / scale

    fun gesture(anchor: Offset, pan: Offset, zoom: Float): StorefrontMapTransform {
        if (!zoom.isFinite() || zoom <= 0f) return this
        // Caps zoom at 8, and the 0.05 floor only applies when the scale is already above it.
        val nextScale = (scale * zoom).coerceIn(minOf(scale, .05f), 8f)
        return StorefrontMapTransform(
            nextScale,
            anchor + pan - (anchor - origin) * (nextScale / scale),
        )
    }

    companion object {
        fun fit(bounds: Rect, viewport: Size): StorefrontMapTransform {
            // The 0.94 factor leaves a margin around the bounds, and the floor keeps the scale
            // positive for an empty viewport.
            val scale = (minOf(viewport.width / bounds.width, viewport.height / bounds.height) * .94f)
                .coerceAtLeast(.001f)
            return centered(bounds.center, scale, viewport)
        }

        fun focus(bounds: Rect, fit: StorefrontMapTransform, viewport: Size) = centered(
            bounds.center,
            (fit.scale * 3.2f).coerceIn(minOf(fit.scale, 6f), 6f),
            viewport,
        )

        private fun centered(point: Offset, scale: Float, viewport: Size) = StorefrontMapTransform(
            scale,
            Offset(viewport.width / 2f, viewport.height / 2f) - point * scale,
        )
    }
}
