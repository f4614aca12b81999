package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyListState
import kotlin.math.roundToInt

// LazyColumn thumb geometry.
internal data class StorefrontScrollTrack(
    val viewHeight: Int, // viewport height, px
    val rowHeight: Int,  // one item, px
    val padding: Int,    // vertical content padding, px
    val count: Int,      // total items
    val minThumb: Int,   // smallest thumb worth grabbing, px
) {
    /**
     * Assumes every row is exactly rowHeight. For example, padding 20 with 30 rows of 100 gives
     * 3040.
     */
    private val contentHeight = padding * 2 + count * rowHeight
    private val trackHeight = (viewHeight - padding * 2).coerceAtLeast(0)

    /** Furthest the content can scroll, given [rowHeight] — 0 when it all fits. */
    val maxScroll = (contentHeight - viewHeight).coerceAtLeast(0)

    /** Thumb height — the visible share of a full-overflow track, clamped to a grabbable size. */
    val thumbHeight =
        if (trackHeight == 0 || contentHeight == 0) {
            // No track or no content, so there is no thumb to draw.
            0
        } else {
            (trackHeight.toFloat() * viewHeight / contentHeight)
                .roundToInt()
                .coerceIn(minOf(minThumb, trackHeight), trackHeight)
        }

    /** How far the thumb can travel within the track. */
    private val travel = trackHeight - thumbHeight

    /**
     * Maps the offset linearly onto travel. With view 1000, 30 rows of 100 and padding 20, the
     * thumb is 316 and travel is 644, so offset 1020 gives a top of 342.
     */
    fun thumbTop(offset: Int): Int {
        // Guards the division below.
        if (maxScroll == 0) return padding
        return padding + (travel.toFloat() * offset.coerceIn(0, maxScroll) / maxScroll).roundToInt()
    }

    /** Scroll offset for a finger at [position] y. Clamped — inverse of [thumbTop]. */
    fun offsetFor(position: Float): Int {
        // The thumb fills the track, so every position maps to offset 0.
        if (travel == 0) return 0
        // Measured from the thumb's center, so the finger holds it mid-thumb.
        val traveled = (position - padding - thumbHeight / 2f) / travel
        return (traveled.coerceIn(0f, 1f) * maxScroll).roundToInt()
    }

    /** Top for the badge: centered on the thumb, but kept within the padded viewport. */
    fun badgeTop(offset: Int, height: Int): Int {
        val centered = thumbTop(offset) + thumbHeight / 2 - height / 2
        val top = padding
        // Falls back to top when the badge is taller than the padded viewport, which keeps the
        // coerceIn range valid.
        val bottom = (viewHeight - padding - height).coerceAtLeast(top)
        return centered.coerceIn(top, bottom)
    }

    /** The [list]'s current scroll offset, in the px space [maxScroll] lives in. */
    fun offsetOf(list: LazyListState) = list.firstVisibleItemIndex * rowHeight + list.firstVisibleItemScrollOffset
}
