/*
 * Intercepts vertical user drags before the nested content sees them and passes the y delta to
 * resize, along with the pixel size and shared fraction state. Whatever resize returns is reported
 * as consumed.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

internal class ResizeOnScrollConnection(
    private val scroll: ScrollState,
    private val pixels: Int,
    private val fractionState: MutableFloatState,
) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Flings and other non-user sources consume nothing and reach the content unchanged.
        if (source != NestedScrollSource.UserInput) return Offset.Zero
        // Downward drags go to the content until it is back at the top.
        return if (available.y > 0f && scroll.value > 0) {
            Offset.Zero
        } else {
            // Only the y axis is consumed, so horizontal movement always passes through.
            Offset(0f, resize(pixels, fractionState, available.y))
        }
    }
}
