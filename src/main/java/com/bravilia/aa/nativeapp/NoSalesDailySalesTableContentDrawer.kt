package com.bravilia.aa.nativeapp

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.dp

// Draws the content, then a 2dp bar over its full height along the left edge.
private class NoSalesDailySalesTableContentDrawer(
    private val earlier: Boolean,
) : (ContentDrawScope) -> Unit {
    override fun invoke(scope: ContentDrawScope) {
        with(scope) {
            // Content is drawn first so the bar paints over it; swapping the two calls would hide
            // the bar.
            drawContent()
            // Earlier days get a translucent bar instead of black.
            drawRect(
                color = if (earlier) Color(0x558E8E93) else Color.Black,
                size = Size(width = 2.dp.toPx(), height = size.height),
            )
        }
    }
}
