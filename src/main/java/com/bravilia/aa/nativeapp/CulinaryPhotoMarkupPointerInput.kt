/*
 * Turns drags over a photo that is fitted into the canvas into drawn marks. While a drag runs,
 * `points` holds only the current drag's positions, each stored relative to the photo bounds. When
 * a drag ends with at least two points, they become a PhotoMark in `strokes`, using the color and
 * width current at that moment.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.gestures.detectDragGestures

internal class CulinaryPhotoMarkupPointerInput internal constructor(
    private val image: androidx.compose.ui.graphics.ImageBitmap,
    private val exporting: androidx.compose.runtime.MutableState<Boolean>,
    private val points: androidx.compose.runtime.snapshots.SnapshotStateList<androidx.compose.ui.geometry.Offset>,
    private val strokes: androidx.compose.runtime.snapshots.SnapshotStateList<PhotoMark>,
    private val currentColor: androidx.compose.runtime.State<androidx.compose.ui.graphics.Color>,
    private val currentWidth: androidx.compose.runtime.State<Float>,
) : androidx.compose.ui.input.pointer.PointerInputEventHandler {
    override suspend fun androidx.compose.ui.input.pointer.PointerInputScope.invoke() {
        // The flag is read once when the handler starts, so no gesture detection begins while an
        // export is running.
        if (exporting.value) {
            return
        }
        val rect = fitPhotoBounds(size, image)
        // An empty fitted rectangle would make the normalization divide by a zero width or height,
        // so drags are ignored.
        if (rect.isEmpty) {
            return
        }
        // Example: with the photo fitted at left 100 and width 200, a touch at x 150 maps to 0.25,
        // and one at x 50 clamps to 0.
        detectDragGestures(
            onDragStart = { offset ->
                points.clear()
                points.add(normalized(rect, offset))
            },
            onDragEnd = {
                if (points.size >= 2) {
                    // A drag with only its start point draws nothing. `toList` copies the points
                    // because the live list is cleared next.
                    strokes.add(PhotoMark(points.toList(), currentColor.value, currentWidth.value))
                }
                points.clear()
            },
            onDragCancel = {
                points.clear()
            },
            onDrag = { change, _ ->
                change.consume()
                points.add(normalized(rect, change.position))
            },
        )
    }

    // Maps a position to coordinates relative to the photo bounds, clamped to 0..1.
    private fun normalized(rect: androidx.compose.ui.geometry.Rect, offset: androidx.compose.ui.geometry.Offset): androidx.compose.ui.geometry.Offset =
        androidx.compose.ui.geometry.Offset(
            ((offset.x - rect.left) / (rect.right - rect.left)).coerceIn(0f, 1f),
            ((offset.y - rect.top) / (rect.bottom - rect.top)).coerceIn(0f, 1f),
        )
}
